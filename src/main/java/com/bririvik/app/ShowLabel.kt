/*
 * Passes msg and durataMs to mostraEtichetta on the current BubbleOverlay; yields null when no
 * overlay is set.
 */
package com.bririvik.app

suspend fun showLabel(msg: String, durataMs: Long) = BubbleOverlay.current?.mostraEtichetta(msg, durataMs)
