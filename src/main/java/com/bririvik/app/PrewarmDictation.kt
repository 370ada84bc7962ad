/*
 * Suspending CloudSync extension that delegates straight to prewarmDictate and returns its result.
 */
package com.bririvik.app

suspend fun CloudSync.prewarmDictation() = prewarmDictate()
