/*
 * Passes the text to TextInserter.insert with this service and returns its Boolean result.
 */
package com.bririvik.app

internal fun DictationService.insertText(text: String): Boolean {
    return TextInserter.insert(this, text)
}
