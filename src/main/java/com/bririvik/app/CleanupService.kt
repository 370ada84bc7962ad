/*
 * Suspending extension that runs this service's cleanupAndStop and returns its result.
 */
package com.bririvik.app

suspend fun DictationService.cleanupService() = cleanupAndStop()
