package com.bririvik.app

/**
 * Dimensioni della finestra per schermo e font di sistema. Le soglie restano in dp (scalano con la
 * densità), la scala del font è limitata.
 */
internal object MisureFinestra {

    /** Margine laterale della finestra, in dp (scala con la densità con cui si misurano i pixel). */
    const val MARGINE_DP = 12f

    /** Larghezza oltre la quale la finestra smette di allargarsi. */
    const val LARGHEZZA_MAX_DP = 460f

    /** Rail di base e suo valore minimo, in dp. */
    const val RAIL_BASE_DP = 104f
    const val RAIL_MIN_DP = 88f

    /** Quota della larghezza disponibile che il rail può occupare, al massimo. */
    const val QUOTA_RAIL_MAX = 0.45f

    /** Altezza della fetta valori e suo pavimento. */
    const val QUOTA_ALTEZZA = 0.72f
    const val ALTEZZA_MIN_DP = 160f

    /** Scala di font massima considerata per il rail. */
    const val FONT_SCALE_MAX = 1.6f

    data class Misure(val larghezza: Int, val rail: Int, val altezzaValori: Int)

    /**
     * Misure della finestra per schermo, densità e scala del font. Il rail cresce col font ma non
     * supera QUOTA_RAIL_MAX della larghezza.
     */
    fun calcola(larghezzaSchermo: Int, altezzaSchermo: Int, density: Float, fontScale: Float): Misure {
        val margine = (MARGINE_DP * density).toInt()
        /**
         * With 1080 px at density 2.625, the margin is 31 and the width is min(1018, 1207) = 1018.
         * The width is never below 1.
         */
        val larghezza = minOf((larghezzaSchermo - 2 * margine).coerceAtLeast(1), (LARGHEZZA_MAX_DP * density).toInt())
        /**
         * A font scale below 1 never shrinks the rail.
         */
        val scala = fontScale.coerceIn(1f, FONT_SCALE_MAX)
        val railMax = (larghezza * QUOTA_RAIL_MAX).toInt()
        /**
         * The minimum is capped at the maximum so coerceIn keeps ordered bounds on narrow windows.
         */
        val railMin = minOf((RAIL_MIN_DP * density).toInt(), railMax)
        /**
         * With 1018 px and scale 1, the result is 273, within 231..458.
         */
        val rail = (RAIL_BASE_DP * density * scala).toInt().coerceIn(railMin, maxOf(railMin, railMax))
        val utile = (altezzaSchermo - 2 * margine).coerceAtLeast(0)
        /**
         * The floor gives way to coerceAtMost, so on short screens the height equals the usable
         * space, and 0 when nothing remains.
         */
        val altezza = maxOf((utile * QUOTA_ALTEZZA).toInt(), (ALTEZZA_MIN_DP * density).toInt())
            .coerceAtMost(utile)
        return Misure(larghezza, rail, altezza)
    }
}
