package com.bririvik.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

/**
 * Feedback sonoro di avvio e fine.
 */
object Suoni {

    private var pool: SoundPool? = null
    private val idAvvio = mutableMapOf<String, Int>()
    private val idFine = mutableMapOf<String, Int>()

    /** Lo stile in uso, così com'è salvato nelle preferenze. */
    @Volatile private var stile: String = StiliSuono.PREDEFINITO

    /** Id dei campioni effettivamente pronti: un play su un id non caricato tace in silenzio. */
    private val pronti = mutableSetOf<Int>()

    fun prepara(ctx: Context) {
        stile = Prefs.suonoStile(ctx)
        // The style is reread from preferences on every call, but the pool is built only once.
        if (pool != null) return
        try {
            val attr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // At most two streams, so a start and a stop cue can overlap.
            val p = SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attr)
                .build()
            // Il caricamento è asincrono: suonare subito darebbe silenzio.
            p.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) pronti.add(sampleId)
                else Log.w("BririVik", "[SUONO] caricamento fallito (id=$sampleId, stato=$status)")
            }
            // Si caricano subito tutti i set: cambiare stile non richiede
            // un nuovo caricamento.
            for (stile in StiliSuono.TUTTI) {
                idAvvio[stile.chiave] = p.load(ctx, stile.avvio, 1)
                idFine[stile.chiave] = p.load(ctx, stile.fine, 1)
            }
            // This is set only after every load has been queued. If building or loading throws,
            // pool stays null and the next prepara tries again.
            pool = p
        } catch (e: Exception) {
            Log.w("BririVik", "[SUONO] non inizializzato: ${e.message}")
        }
    }

    private fun suona(id: Int) {
        val p = pool ?: run {
            Log.w("BririVik", "[SUONO] non ancora inizializzato")
            return
        }
        if (id !in pronti) {
            Log.w("BririVik", "[SUONO] non ancora caricato: salto")
            return
        }
        try {
            p.play(id, 1f, 1f, 1, 0, 1f)
        } catch (e: Exception) {
            Log.w("BririVik", "[SUONO] non riprodotto: ${e.message}")
        }
    }

    /**
     * A style with no id maps to 0, which plays only if that id is in pronti.
     */
    fun avvio() = suona(idAvvio[stile] ?: 0)

    fun stop() = suona(idFine[stile] ?: 0)

    /**
     * Cambia il suono al volo: lo stile si legge a ogni suono,
     * quindi basta salvarlo per sentirlo subito.
     */
    fun scegli(ctx: Context, chiave: String) {
        // Unknown keys are normalised to the default before saving, so this path stores only a
        // catalogue key.
        val valido = StiliSuono.di(chiave).chiave
        Prefs.setSuonoStile(ctx, valido)
        stile = valido
    }

    /** Anteprima, senza rendere lo stile quello in uso. */
    fun anteprimaAvvio(chiave: String) = suona(idAvvio[StiliSuono.di(chiave).chiave] ?: 0)
    fun anteprimaFine(chiave: String) = suona(idFine[StiliSuono.di(chiave).chiave] ?: 0)
}
