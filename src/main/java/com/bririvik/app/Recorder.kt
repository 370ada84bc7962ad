package com.bririvik.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Registra l'audio dal microfono in PCM 16kHz mono 16-bit e restituisce
 * i campioni grezzi (per il file WAV c'e' [writeWav]).
 *
 * Mentre registra, aggiorna il livello della voce ([livelloVoce]) a partire
 * dai campioni appena letti.
 */
class Recorder(private val onChunk: ((ByteArray, Int) -> Unit)? = null) {

    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var recording = false
    private val buffer = ByteArrayOutputStream()

    /** @throws IllegalStateException se il microfono non e' disponibile. */
    fun start() {
        // A second call while already recording returns without reopening the microphone or
        // starting another thread.
        if (recording) return
        val tApertura = System.currentTimeMillis()
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // Sorgente pensata per il riconoscimento vocale.
        val ar = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf * 4
        )
        // The check comes before any field is set, so a failed start leaves `recording` false and
        // `audioRecord` null.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            throw IllegalStateException("AudioRecord non inizializzato (microfono occupato?)")
        }
        audioRecord = ar
        buffer.reset() // ogni ciclo restituisce solo la sua registrazione
        // Set before the thread starts so the loop condition already holds on its first check;
        // `stop()` clears it to end the loop.
        recording = true
        livelloVoce = 0f
        ar.startRecording()
        Log.i(TAG, "[TIMING] microfono aperto in ${System.currentTimeMillis() - tApertura}ms")

        thread = Thread {
            val data = ByteArray(4096)
            // 16000 samples × 2 bytes × 600 s = 19,200,000 bytes. The check runs before each read,
            // so the buffer can pass this by up to one 4096-byte block.
            val maxBytes = SAMPLE_RATE * 2 * MAX_SECONDS
            while (recording && buffer.size() < maxBytes) {
                // A zero or negative result (an error code) is skipped and the loop simply reads
                // again.
                val n = ar.read(data, 0, data.size)
                if (n > 0) {
                    buffer.write(data, 0, n)
                    livelloVoce = MisureLivello.livello(MisureLivello.rms(data, n))
                    // The same array is reused on every read: only the first `n` bytes are valid,
                    // and they are overwritten by the next read.
                    onChunk?.invoke(data, n)
                }
            }
        }.also { it.start() }
    }

    /** Ferma la registrazione e restituisce l'audio PCM registrato. */
    fun stop(): ByteArray {
        recording = false
        livelloVoce = 0f
        // Waits at most 1.5 s for the loop to notice `recording` is false, then releases the
        // recorder anyway.
        thread?.join(1500)
        thread = null
        audioRecord?.let {
            // `stop()` can throw if the recorder never actually started; `runCatching` keeps that
            // from skipping `release()`.
            runCatching { it.stop() }
            it.release()
        }
        audioRecord = null
        // Returns everything written to `buffer` since start().
        return buffer.toByteArray()
    }

    companion object {
        private const val TAG = "BririVik"
        const val SAMPLE_RATE = 16000
        private const val MAX_SECONDS = 600  // limite di sicurezza: 10 minuti a ciclo

        // Livello corrente della voce, aggiornato mentre si registra.
        @Volatile
        var livelloVoce: Float = 0f
            /**
             * Only `Recorder` writes it; other code can only read it.
             */
            private set

        /**
         * "Scalda" il microfono aprendolo in anticipo, cosi' la prima dettatura
         * non paga il tempo di apertura.
         *
         * Apre il microfono, legge un blocco per forzare l'inizializzazione e lo
         * rilascia subito. Se qualcosa va storto (permesso mancante, audio gia'
         * occupato) lo registra nel log senza propagare nulla: nel caso peggiore
         * la prima dettatura paga l'apertura.
         */
        fun scaldaMicrofono() {
            val tApertura = System.currentTimeMillis()
            var ar: AudioRecord? = null
            try {
                val minBuf = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                )
                ar = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBuf * 4
                )
                if (ar.state != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "[TIMING] microfono non scaldato (non inizializzato): la prima dettatura paghera' l'apertura")
                    return
                }
                ar.startRecording()
                // Legge un blocco di audio per completare l'inizializzazione.
                val data = ByteArray(4096)
                // The result of this read is ignored: its only job is to get the audio flowing.
                ar.read(data, 0, data.size)
                ar.stop()
                Log.i(TAG, "[TIMING] microfono scaldato in ${System.currentTimeMillis() - tApertura}ms: " +
                    "la prima dettatura non paga piu' l'apertura")
            } catch (e: Throwable) {
                Log.w(TAG, "[TIMING] microfono non scaldato (${e.message}): la prima dettatura paghera' l'apertura")
            } finally {
                // Runs even after the early `return` for an uninitialized recorder, so the
                // instance is always released.
                runCatching { ar?.release() }
            }
        }

        fun writeWav(pcm: ByteArray, out: File) {
            val channels = 1
            val bits = 16
            // 16000 × 1 × 16 / 8 = 32,000 bytes per second.
            val byteRate = SAMPLE_RATE * channels * bits / 8
            // A canonical PCM WAV header is 44 bytes, and WAV stores every field little-endian.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray())
            // The RIFF size excludes the first 8 bytes: 36 more header bytes plus the data. For
            // 32,000 PCM bytes this gives 32,036.
            header.putInt(36 + pcm.size)
            header.put("WAVE".toByteArray())
            header.put("fmt ".toByteArray())
            // A fmt chunk of 16 bytes, with format 1 meaning uncompressed PCM.
            header.putInt(16).putShort(1).putShort(channels.toShort())
            header.putInt(SAMPLE_RATE).putInt(byteRate)
                .putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
            header.put("data".toByteArray())
            header.putInt(pcm.size)
            FileOutputStream(out).use { fos ->
                fos.write(header.array())
                fos.write(pcm)
            }
        }
    }
}
