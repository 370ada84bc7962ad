package com.bririvik.app

import android.util.Log
import java.io.File
import net.sourceforge.javaflacencoder.FLACEncoder
import net.sourceforge.javaflacencoder.FLACFileOutputStream
import net.sourceforge.javaflacencoder.StreamConfiguration

/**
 * Codifica in FLAC, mentre si registra, il PCM 16 kHz mono 16-bit del microfono ([aggiungi] dal
 * filo del Recorder); [finish] chiude [file].
 */
class CodificatoreFlac(file: File) {
    private val out = FLACFileOutputStream(file)
    private val enc = FLACEncoder().apply {
        setStreamConfiguration(StreamConfiguration(1, StreamConfiguration.DEFAULT_MIN_BLOCK_SIZE,
            StreamConfiguration.DEFAULT_MAX_BLOCK_SIZE, Recorder.SAMPLE_RATE, 16))
        setOutputStream(out)
        openFLACStream()
    }
    private var campioni = 0L
    // Campioni accodati e non ancora codificati: samplesAvailableToEncode() della libreria
    // cade su un NullPointerException quando non resta un blocco a meta'.
    private var pendenti = 0
    private var guasto = false

    /** Accoda b[0:n] (s16le) e codifica i blocchi completi. */
    @Synchronized fun aggiungi(b: ByteArray, n: Int) {
        if (guasto) return
        val s = IntArray(n / 2) { (b[2 * it + 1].toInt() shl 8) or (b[2 * it].toInt() and 0xff) }
        try {
            enc.addSamples(s, s.size)
            campioni += s.size; pendenti += s.size
            pendenti -= enc.encodeSamples(enc.fullBlockSamplesAvailableToEncode(), false)
        } catch (e: Exception) {
            guasto = true
            Log.w("BririVik", "[FLAC] codifica interrotta: ${e.message}")
        }
    }

    /** Codifica il resto e chiude il file: true se il FLAC e' completo e valido. */
    @Synchronized fun finish(): Boolean = try {
        if (!guasto) enc.encodeSamples(pendenti, true)
        out.close()
        !guasto && campioni > 0
    } catch (e: Exception) {
        Log.w("BririVik", "[FLAC] chiusura fallita: ${e.message}")
        false
    }
}
