/*
 * Lets code in this module call cleanupAndStop under another name.
 */
package com.bririvik.app

internal fun DictationService.cleanupAndStopRecording() {
    cleanupAndStop()
}
