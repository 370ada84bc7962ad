package com.bririvik.app

import kotlin.math.sqrt

/**
 * Decide se una registrazione contiene davvero del parlato, leggendo l'audio.
 *
 * L'audio si misura a finestre: si stima il rumore di fondo dal decimo
 * percentile dell'energia delle finestre e si conta quante finestre ci stanno
 * sopra. C'e' voce quando ci sono ABBASTANZA finestre sopra soglia e abbastanza
 * di esse sono consecutive, cosi' un click isolato non basta.
 */
object RilevatoreVoce {

    /** RMS minimo di una finestra perche' si possa chiamare parlato. */
    private const val RMS_MINIMO = 350.0

    /** Campioni per finestra: a 16 kHz sono 20 ms d'audio. */
    private const val CAMPIONI_FINESTRA = 320

    /** Moltiplicatore sul fondo per ottenere la soglia. */
    private const val FATTORE_SUL_FONDO = 3.0

    /** Percentile per stimare il fondo: il decimo punto, non il minimo. */
    private const val PERCENTILE_FONDO = 0.10

    /** Finestre sopra soglia nell'intero brano per dire che c'e' voce. */
    private const val FINESTRE_ATTIVE_MINIME = 10

    /** Finestre SOPRA SOGLIA di fila: una raffica di voce vera, non un click. */
    private const val FINESTRE_CONSECUTIVE_MINIME = 5

    /**
     * PCM shorter than one window (640 bytes) gives an empty list, and therefore false.
     */
    fun contieneParlato(pcm: ByteArray): Boolean = contieneParlato(rmsPerFinestra(pcm))

    /** Cuore della decisione, senza PCM. */
    internal fun contieneParlato(rms: List<Double>): Boolean {
        // With fewer than 10 windows (200 ms), the active-window minimum cannot be reached.
        if (rms.size < FINESTRE_ATTIVE_MINIME) return false
        val ordinati = rms.sorted()
        // For example, 50 windows → index 5, the sixth-quietest window. `coerceIn` keeps the index
        // valid for any size.
        val posizione = (ordinati.size * PERCENTILE_FONDO).toInt().coerceIn(0, ordinati.size - 1)
        // The 350 floor stops near-silent audio from making faint noise count. A floor of 200
        // gives 600; a floor of 50 gives 350.
        val soglia = maxOf(RMS_MINIMO, ordinati[posizione] * FATTORE_SUL_FONDO)
        var attive = 0
        var miglioreConsecutiva = 0
        var consecutiva = 0
        for (energia in rms) {
            // Strictly above: a window exactly at the threshold counts as quiet and breaks the
            // run.
            if (energia > soglia) {
                attive++
                consecutiva++
                if (consecutiva > miglioreConsecutiva) miglioreConsecutiva = consecutiva
            } else {
                consecutiva = 0
            }
        }
        return attive >= FINESTRE_ATTIVE_MINIME &&
            miglioreConsecutiva >= FINESTRE_CONSECUTIVE_MINIME
    }

    /** Energia media di ogni finestra, in campioni da 16 bit little-endian. */
    internal fun rmsPerFinestra(pcm: ByteArray): List<Double> {
        // An odd trailing byte and a final partial window are dropped.
        val totaleCampioni = pcm.size / 2
        val finestre = totaleCampioni / CAMPIONI_FINESTRA
        if (finestre <= 0) return emptyList()
        val energie = ArrayList<Double>(finestre)
        var i = 0
        for (w in 0 until finestre) {
            var somma = 0.0
            for (c in 0 until CAMPIONI_FINESTRA) {
                // The low byte is masked; the high byte keeps its sign, so `toShort` yields the
                // signed sample.
                val campione = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort()
                // Summed as Double: 320 × 32768² ≈ 3.4e11 would overflow an Int.
                somma += campione.toDouble() * campione
                i += 2
            }
            energie.add(sqrt(somma / CAMPIONI_FINESTRA))
        }
        return energie
    }
}
