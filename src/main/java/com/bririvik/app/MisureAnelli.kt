package com.bririvik.app

/** Geometria degli anelli d'onda attorno alla bolla. */
object MisureAnelli {
    /**
     * This must stay above zero because ritardo divides by it. With 1900 ms the delays are 0, 633
     * and 1266 ms, using integer division.
     */
    const val ANELLI = 3
    const val PERIODO_MS = 1900L
    const val SPESSORE_MIN_PX = 2f
    const val QUOTA_SPESSORE = 0.04f

    /** La finestra è la bolla più il respiro: così l'onda può espandersi senza urtare i bordi. */
    const val FATTORE_FINESTRA = 2.2f

    /** Ritardo d'inizio: gli anelli partono sfalsati di una frazione di periodo uguale per ciascuno. */
    fun ritardo(indice: Int): Long = indice * PERIODO_MS / ANELLI

    /**
     * Before its delay a ring is not drawn, and fase stays at 0.
     */
    fun nato(trascorsoMs: Long, indice: Int): Boolean = trascorsoMs >= ritardo(indice)

    /** Fase dell'anello nel suo ciclo: 0 appena nato, verso 1 al raggio massimo. */
    fun fase(trascorsoMs: Long, indice: Int): Float {
        val vivo = trascorsoMs - ritardo(indice)
        if (vivo < 0) return 0f
        // The modulo makes each ring loop forever. Ring 0 at 2000 ms is at 100/1900 ≈ 0.053.
        return (vivo % PERIODO_MS).toFloat() / PERIODO_MS
    }

    /**
     * Raggio in funzione della fase: l'anello parte veloce dal bordo della bolla e rallenta
     * avvicinandosi al raggio massimo. L'opacità cade in quadratica.
     */
    fun raggio(bollaPx: Int, fase: Float): Float {
        val f = fase.coerceIn(0f, 1f)
        val minimo = bollaPx / 2f
        val massimo = raggioMax(bollaPx)
        // This is an ease-out curve: halfway through the phase the ring has covered 0.75 of the
        // distance.
        val accelera = 1f - (1f - f) * (1f - f)
        return minimo + (massimo - minimo) * accelera
    }

    /** Raggio massimo: metà finestra meno lo spessore, così l'anello resta dentro la finestra. */
    fun raggioMax(bollaPx: Int): Float = latoFinestra(bollaPx) / 2f - spessore(bollaPx)

    fun opacita(fase: Float): Float {
        val f = 1f - fase.coerceIn(0f, 1f)
        // At phase 0.5 the opacity is 0.25, and at phase 1 the ring is invisible.
        return f * f
    }

    /**
     * A 100 px bubble gives 4 px. Below 50 px the 2 px floor applies.
     */
    fun spessore(bollaPx: Int): Float =
        maxOf(SPESSORE_MIN_PX, bollaPx * QUOTA_SPESSORE)

    /**
     * The result is truncated, so a 100 px bubble gives a 220 px window.
     */
    fun latoFinestra(bollaPx: Int): Int = (bollaPx * FATTORE_FINESTRA).toInt()

    /** Origine della finestra da centrare sulla bolla. */
    fun originaX(bollaX: Int, bollaPx: Int): Int = bollaX - (latoFinestra(bollaPx) - bollaPx) / 2

    /**
     * For a 100 px bubble at y 500, the origin is 500 − 60 = 440.
     */
    fun originaY(bollaY: Int, bollaPx: Int): Int = bollaY - (latoFinestra(bollaPx) - bollaPx) / 2
}
