/*
 * Calls hapticFatto on the current BubbleOverlay; evaluates to null, doing nothing, when no
 * overlay is set.
 */
package com.bririvik.app

suspend fun hapticFeedback() = BubbleOverlay.current?.hapticFatto()
