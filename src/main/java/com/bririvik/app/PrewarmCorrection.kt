/*
 * Suspending CloudSync extension that delegates straight to prewarmCorrect and returns its result.
 */
package com.bririvik.app

suspend fun CloudSync.prewarmCorrection() = prewarmCorrect()
