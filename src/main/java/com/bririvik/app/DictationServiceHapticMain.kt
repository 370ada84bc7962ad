package com.bririvik.app

/**
 * Feedback tattile di fine dettatura sulla bolla: `hapticFatto` quando il testo arriva,
 * `hapticNiente` se non è uscito nulla. No-op a bolla chiusa.
 */
internal fun dictationServiceHapticMain(riuscita: Boolean) {
    // current is null while the bubble is closed, so nothing vibrates then.
    BubbleOverlay.current?.let { if (riuscita) it.hapticFatto() else it.hapticNiente() }
}
