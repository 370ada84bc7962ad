package com.bririvik.app

import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trasporto headless verso la Sync: una coda di blocchi PCM in entrata, un filo
 * che li manda in una sola POST multipart a chunk, un testo in uscita. Il microfono
 * lo gestisce il chiamante.
 */
class Rubinetto(
    private val procura: () -> Destinazione?, // bloccante: null = niente destinazione
    private val client: OkHttpClient = CLIENT,
) {
    data class Destinazione(val url: String, val intestazioni: Map<String, String>, val config: JSONObject)

    /** testo = testo, parole = word-timing con confidence, secondi = durata dell'audio. */
    data class Esito(val testo: String, val parole: JSONArray, val secondi: Double)

    private val coda = LinkedBlockingQueue<ByteArray>()
    private val filo = Thread({ gira() }, "rubinetto-asr").apply { isDaemon = true; start() }

    @Volatile private var esito: Esito? = null
    @Volatile var guasto: String? = null
        private set
    @Volatile private var annullata = false
    private var byteSpediti = 0L

    /** Accoda una copia di b[0:n]: 16k mono s16le PCM, nient'altro. */
    fun aggiungi(b: ByteArray, n: Int) {
        if (annullata || n <= 0) return
        coda.offer(b.copyOf(n)) // la coda è unbounded: mai bloccato al microfono
    }

    /** Chiude l'ingresso e aspetta il testo. null = niente Sync stavolta: ripiega. */
    fun chiudi(attesaMs: Long = 35_000): Esito? {
        coda.offer(FINE)
        filo.join(attesaMs)
        if (filo.isAlive) { // oltre l'attesa: si rinuncia
            if (guasto == null) guasto = "nessuna risposta entro ${attesaMs / 1000}"
            annullata = true
        }
        return if (guasto != null) null else esito
    }

    fun annulla() { annullata = true; coda.offer(FINE) }

    private fun gira() {
        val dest = try { procura() } catch (e: Exception) { guasto = "niente gettone (${e.message})"; return }
            ?: run { if (guasto == null) guasto = "niente gettone"; return }
        val cfg = JSONObject(dest.config.toString()).put("sample_rate", RITMO).put("channels", 1)
        val confine = UUID.randomUUID().toString().replace("-", "")
        val corpo = object : RequestBody() {
            override fun contentType() = "multipart/form-data; boundary=$confine".toMediaType()
            override fun contentLength() = -1L

            override fun writeTo(sink: BufferedSink) {
                sink.writeUtf8("--$confine\r\nContent-Disposition: form-data; name=\"config\"\r\nContent-Type: application/json\r\n\r\n$cfg\r\n")
                sink.writeUtf8("--$confine\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"a.pcm\"\r\nContent-Type: audio/pcm\r\n\r\n")
                sink.flush()
                while (!annullata) {
                    val b = coda.poll(100, TimeUnit.MILLISECONDS) ?: continue // i blocchi entrano quando ci sono
                    if (annullata) throw IOException("annullata")
                    if (b === FINE) {
                        sink.writeUtf8("\r\n--$confine--\r\n")
                        sink.flush()
                        return
                    }
                    byteSpediti += b.size
                    if (byteSpediti > LIMITE_BYTE) {
                        guasto = "oltre 115s: il tetto della Sync e' 120"
                        throw IOException(guasto)
                    }
                    sink.write(b)
                    sink.flush() // ogni blocco subito
                }
                throw IOException("annullata")
            }
        }
        val req = Request.Builder().url(dest.url).apply {
            dest.intestazioni.forEach { (k, v) -> header(k, v) }
        }.post(corpo).build()
        try {
            client.newCall(req).execute().use { r ->
                val txt = r.body?.string().orEmpty()
                if (annullata) { if (guasto == null) guasto = "annullata"; return }
                if (!r.isSuccessful) { guasto = "HTTP ${r.code} ${txt.take(160)}"; return }
                val j = JSONObject(txt)
                val ms = j.optDouble("audio_duration_ms", Double.NaN)
                esito = Esito(
                    testo = j.optString("text").trim(),
                    parole = j.optJSONArray("words") ?: JSONArray(),
                    secondi = if (ms.isNaN()) byteSpediti / (RITMO * 2.0) else ms / 1000.0,
                )
            }
        } catch (e: Exception) {
            if (guasto == null) guasto = "richiesta caduta (${e.message})"
        }
    }

    /** Le parole nella forma [[testo, confidenza], ...], senza tempi. */
    fun paroleNude(e: Esito): String = JSONArray().apply {
        for (i in 0 until e.parole.length()) {
            val w = e.parole.optJSONObject(i) ?: continue
            if (!w.has("confidence")) continue
            put(JSONArray().put(w.optString("text")).put(w.optDouble("confidence")))
        }
    }.toString()

    companion object {
        const val RITMO = 16000

        val FINE = ByteArray(0)

        /** 115 s di audio a 16k s16le: sotto il tetto dei 120 s della Sync. */
        const val LIMITE_BYTE = RITMO * 2L * 115

        private val CLIENT = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS) // niente tetto allo scrivere: il corpo arriva a blocchi
            .build()
    }
}
