package com.bririvik.app

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Geometria del collare: il bordo bianco della bolla che si estende in proporzione al livello del
 * microfono durante la registrazione. Qui solo le formule e le costanti.
 */
internal object MisureLivello {

    /** Fondo scala dell'RMS con cui si normalizza il livello (I16 PCM). */
    private const val FONDO_SCALA = 32768.0

    /** Finestra in dBFS: sotto il suolo l'anello è fermo al bordo normale, sopra il tetto al massimo. */
    const val DBFS_SILENZIO = -40f
    /**
     * This must differ from DBFS_SILENZIO, which is the divisor in livello.
     */
    const val DBFS_PIENO = -12f

    /** Spessore del bordo del collare, in multipli dello spessore degli anelli. */
    const val SPESSORE_BORDO = 3f

    /** Estensione massima del collare rispetto al raggio base, come quota del raggio massimo degli anelli. */
    const val QUOTA_COLLARE = 0.62f

    /** Velocità dell'inseguimento del livello: salita rapida col parlato, ricaduta lenta. */
    const val SALITA = 0.55f
    const val DISCESA = 0.10f

    /** RMS di un blocco PCM I16 little-endian: il volume grezzo dell'aria. */
    fun rms(pcm: ByteArray, byteLetti: Int): Double {
        // An odd trailing byte is ignored, and byteLetti beyond the array is clamped.
        val campioni = minOf(byteLetti, pcm.size) / 2
        if (campioni <= 0) return 0.0
        var somma = 0.0
        var i = 0
        repeat(campioni) {
            // The low byte is masked to unsigned while the high byte keeps its sign, so 0x00, 0x80
            // decodes to −32768. Squaring drops the sign.
            val lo = pcm[i].toInt() and 0xff
            val hi = pcm[i + 1].toInt()
            val campione = (hi shl 8) or lo
            val s = campione.toDouble()
            somma += s * s
            i += 2
        }
        return sqrt(somma / campioni)
    }

    /**
     * Livello in [0,1]: 0 a silenzio (o sotto), 1 a DBFS_PIENO (o sopra). Scala a dB perché
     * l'orecchio funziona così: un RMS dieci volte più alto è ~+20 dB, non "dieci volte" a occhio.
     */
    fun livello(rms: Double): Float {
        if (rms <= 0.0) return 0f
        // An RMS of 3277 is ≈ −20 dBFS, normalised to (−20 + 40) / 28 ≈ 0.71. Silence at −40 dBFS
        // is an RMS of ≈ 328.
        val dbfs = 20.0 * log10(rms / FONDO_SCALA)
        val normalizzato = (dbfs - DBFS_SILENZIO) / (DBFS_PIENO - DBFS_SILENZIO)
        return normalizzato.toFloat().coerceIn(0f, 1f)
    }

    /** Raggio della traccia del collare a questo livello: parte dal bordo bianco della bolla, estende oltre. */
    fun raggioCollare(bollaPx: Int, livello: Float): Float {
        val base = bollaPx / 2f
        val massimo = MisureAnelli.raggioMax(bollaPx).toFloat()
        // At full level a 100 px bubble reaches 50 + (106 − 50) × 0.62 ≈ 84.7 px.
        return base + (massimo - base) * QUOTA_COLLARE * livello.coerceIn(0f, 1f)
    }

    /** Raggio esterno di disegno del collare: raggio della traccia più metà dello spessore del bordo. */
    fun raggioEsterno(bollaPx: Int, livello: Float): Float =
        raggioCollare(bollaPx, livello) + MisureAnelli.spessore(bollaPx) * SPESSORE_BORDO / 2f

    /** Avanza il livello visualizzato verso l'obiettivo: salita rapida, ricaduta morbida. */
    fun fondi(attuale: Float, obiettivo: Float): Float {
        // Each call closes a fixed share of the gap. From 0 towards 1 the level reaches 0.55, and
        // from 1 towards 0 it only drops to 0.9.
        val passo = if (obiettivo > attuale) SALITA else DISCESA
        return attuale + (obiettivo - attuale) * passo
    }
}
