/*
 * Runs the dictionary sync through CloudSyncManager.syncDictionary without letting errors escape.
 */
package com.bririvik.app

import android.util.Log

internal fun DictationService.syncCloud() {
    // runCatching catches any Throwable, so a failed sync only logs a warning and returns
    // normally.
    runCatching { CloudSyncManager.syncDictionary(this) }.onFailure { e ->
        Log.w("BririVik", "cloud sync: ${e.message}")
    }
}
