/*
 * Keeps the app's user settings in one private SharedPreferences file, with a getter and a setter
 * for each value, and every accessor calls sp() afresh. Getters return a default when a key is
 * missing, and several of them check the stored value against a fixed set (bubble sizes,
 * correction levels, theme), so an unknown value reads back as the default. Setters write with
 * apply(). Some values have their own format: the quick-language list is one comma-joined string,
 * per-package entries use prefixed keys, and the pending question is a JSON object. The three
 * cloud session fields are written and removed together.
 */
package com.bririvik.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale

/**
 * Preferenze dell'app, salvate in SharedPreferences.
 */
object Prefs {
    private const val FILE = "bririvik_prefs"

    /**
     * Every getter and setter goes through this, so all keys, including the prefixed per-package
     * ones, share the single file named by FILE.
     */
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Lingua salvata; se manca, quella del sistema (codice di 2 o 3 lettere), altrimenti "it". */
    fun language(ctx: Context): String {
        // The empty default lets a blank value mean "not chosen", so storing "" through
        // setLanguage brings back the system-locale fallback.
        val v = sp(ctx).getString("language", "") ?: ""
        if (v.isNotBlank()) return v
        val sistema = Locale.getDefault().language.lowercase(Locale.ROOT)
        // Example: a system language of "en" gives "en", while an empty system language (length 0)
        // gives "it".
        return if (sistema.length in 2..3) sistema else "it"
    }

    /**
     * Stored without any check: language returns any non-blank value as it is.
     */
    fun setLanguage(ctx: Context, v: String) =
        sp(ctx).edit().putString("language", v).apply()

    /** "same", oppure un codice lingua. */
    fun outputLanguage(ctx: Context): String =
        sp(ctx).getString("output_language", "same") ?: "same"

    fun setOutputLanguage(ctx: Context, v: String) =
        sp(ctx).edit().putString("output_language", v).apply()

    fun sbloccoTentato(ctx: Context): Boolean = sp(ctx).getBoolean("sblocco_tentato", false)

    fun setSbloccoTentato(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("sblocco_tentato", v).apply()

    /** Default spento. */
    fun suoniAbilitati(ctx: Context): Boolean = sp(ctx).getBoolean("suoni", false)

    fun setSuoniAbilitati(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("suoni", v).apply()

    /** Default "bolla". */
    fun suonoStile(ctx: Context): String =
        sp(ctx).getString("suono_stile", "bolla") ?: "bolla"

    fun setSuonoStile(ctx: Context, v: String) =
        sp(ctx).edit().putString("suono_stile", v).apply()

    /**
     * Bubble size names mapped to sizes in dp. The keys are the only names that tagliaBolla
     * returns.
     */
    val TAGLIE_BOLLA = mapOf("piccola" to 56, "media" to 72, "grande" to 92)
    val LIVELLI = listOf("fedele", "normale", "pulito")

    const val TAGLIA_BOLLA_PREDEFINITA = "media"

    /** La taglia salvata, se è una chiave di [TAGLIE_BOLLA]; altrimenti la predefinita. */
    fun tagliaBolla(ctx: Context): String {
        val v = sp(ctx).getString("taglia_bolla", TAGLIA_BOLLA_PREDEFINITA) ?: TAGLIA_BOLLA_PREDEFINITA
        // Example: a stored "enorme" is not a key, so the result is "media", which tagliaBollaDp
        // turns into 72.
        return if (v in TAGLIE_BOLLA) v else TAGLIA_BOLLA_PREDEFINITA
    }

    /** [tagliaBolla], in dp. */
    fun tagliaBollaDp(ctx: Context): Int = TAGLIE_BOLLA[tagliaBolla(ctx)] ?: TAGLIE_BOLLA.getValue(TAGLIA_BOLLA_PREDEFINITA)

    /**
     * Unknown names are replaced by the default before storing, so the getter's fallback is needed
     * only for values written another way.
     */
    fun setTagliaBolla(ctx: Context, v: String) =
        sp(ctx).edit().putString("taglia_bolla", if (v in TAGLIE_BOLLA) v else TAGLIA_BOLLA_PREDEFINITA).apply()

    const val MAX_LINGUE_RAPIDE = 4

    // Codici separati da virgola, senza vuoti né doppioni, al massimo MAX_LINGUE_RAPIDE.
    fun lingueRapide(ctx: Context): List<String> =
        (sp(ctx).getString("lingue_rapide", "") ?: "")
            .split(',').map(String::trim).filter(String::isNotEmpty).distinct()
            .take(MAX_LINGUE_RAPIDE)

    /**
     * Cleans the list the same way the reader does. Example: [" en", "fr", "en", "", "de", "es",
     * "pt"] is stored as "en,fr,de,es". A code that contains a comma is read back as two codes.
     */
    fun setLingueRapide(ctx: Context, codici: List<String>) =
        sp(ctx).edit().putString(
            "lingue_rapide",
            codici.map(String::trim).filter(String::isNotEmpty).distinct().take(MAX_LINGUE_RAPIDE).joinToString(","),
        ).apply()

    // Valori ammessi: "chiaro" (default), "scuro", "sistema".
    fun tema(ctx: Context): String {
        val v = sp(ctx).getString("tema", "chiaro") ?: "chiaro"
        // Any other value, including an unknown one stored by setTema, reads back as "chiaro".
        return if (v == "scuro" || v == "sistema") v else "chiaro"
    }

    /**
     * No check on write; tema checks the value when it reads it.
     */
    fun setTema(ctx: Context, v: String) = sp(ctx).edit().putString("tema", v).apply()

    fun proofreadEnabled(ctx: Context): Boolean = sp(ctx).getBoolean("proofread", true)

    fun setProofreadEnabled(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("proofread", v).apply()

    /** Uno di [LIVELLI]; default "normale". */
    fun livelloCorrezione(ctx: Context): String {
        val v = sp(ctx).getString("proofread_level", "normale") ?: "normale"
        // An unknown stored level reads back as "normale", matching the normalisation done by
        // setLivelloCorrezione.
        return if (v in LIVELLI) v else "normale"
    }

    fun setLivelloCorrezione(ctx: Context, v: String) =
        sp(ctx).edit().putString("proofread_level", if (v in LIVELLI) v else "normale").apply()

    fun backtrack(ctx: Context): Boolean = sp(ctx).getBoolean("backtrack", true)

    fun rubinetto(ctx: Context): Boolean = sp(ctx).getBoolean("rubinetto", true)

    fun setBacktrack(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("backtrack", v).apply()

    /**
     * This prefix keeps the per-package entries separate from the fixed setting keys in the same
     * file.
     */
    private const val PREFISSO_REGISTRO = "registro_app:"

    /**
     * Codice lingua registrato per il pacchetto di un'app; vuoto se non c'è
     * o se il pacchetto è vuoto.
     */
    fun registroApp(ctx: Context, pacchetto: String?): String {
        // Trimming makes " com.x " and "com.x" use the same entry. A null or blank package returns
        // "" without reading the file.
        val chiave = pacchetto?.trim().orEmpty()
        if (chiave.isEmpty()) return ""
        return sp(ctx).getString(PREFISSO_REGISTRO + chiave, "") ?: ""
    }

    fun setRegistroApp(ctx: Context, pacchetto: String?, codice: String) {
        val chiave = pacchetto?.trim().orEmpty()
        if (chiave.isEmpty()) return
        val ed = sp(ctx).edit()
        // A blank code removes the entry instead of storing it, so registroApp then returns ""
        // through its default.
        if (codice.isBlank()) ed.remove(PREFISSO_REGISTRO + chiave)
        else ed.putString(PREFISSO_REGISTRO + chiave, codice)
        ed.apply()
    }

    /**
     * Values meant for the first element of the pending-question triple. domandaInSospeso does not
     * check tipo against them.
     */
    const val DOMANDA_GRAFIA = "grafia"
    const val DOMANDA_IMPARA = "impara"

    private const val KEY_DOMANDA_SOSPESA = "domanda_in_sospeso"

    /**
     * Domanda in sospeso come (tipo, vecchia, nuova); null se manca, non è
     * leggibile o ha un campo vuoto.
     */
    fun domandaInSospeso(ctx: Context): Triple<String, String, String>? {
        val raw = sp(ctx).getString(KEY_DOMANDA_SOSPESA, "") ?: ""
        if (raw.isBlank()) return null
        return try {
            // Malformed JSON throws here and is caught below, which returns null. optString
            // returns "" for a missing field, and the blank check then rejects it.
            val o = JSONObject(raw)
            val tipo = o.optString("tipo")
            val vecchia = o.optString("vecchia")
            val nuova = o.optString("nuova")
            if (tipo.isBlank() || vecchia.isBlank() || nuova.isBlank()) null
            else Triple(tipo, vecchia, nuova)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null clears the question. Otherwise it is saved as a JSON object with the three fields that
     * domandaInSospeso reads. A triple with a blank field can be saved, but it reads back as null.
     */
    fun setDomandaInSospeso(ctx: Context, d: Triple<String, String, String>?) {
        val ed = sp(ctx).edit()
        if (d == null) {
            ed.remove(KEY_DOMANDA_SOSPESA)
        } else {
            ed.putString(
                KEY_DOMANDA_SOSPESA,
                JSONObject().put("tipo", d.first).put("vecchia", d.second).put("nuova", d.third).toString(),
            )
        }
        ed.apply()
    }

    fun lastTranscription(ctx: Context): String =
        sp(ctx).getString("last_transcription", "") ?: ""

    fun setLastTranscription(ctx: Context, v: String) =
        sp(ctx).edit().putString("last_transcription", v).apply()

    // Sessione dell'account cloud.
    fun cloudRefreshToken(ctx: Context): String =
        sp(ctx).getString("cloud_refresh_token", "") ?: ""
    fun cloudEmail(ctx: Context): String =
        sp(ctx).getString("cloud_email", "") ?: ""
    fun cloudUserId(ctx: Context): String =
        sp(ctx).getString("cloud_user_id", "") ?: ""

    /**
     * All three fields go into one editor and are committed by a single apply().
     */
    fun setCloudSession(ctx: Context, refreshToken: String, email: String, userId: String) =
        sp(ctx).edit()
            .putString("cloud_refresh_token", refreshToken)
            .putString("cloud_email", email)
            .putString("cloud_user_id", userId)
            .apply()

    /** Il verifier PKCE dell'accesso in corso. */
    fun pkceVerifier(ctx: Context): String =
        sp(ctx).getString("pkce_verifier", "") ?: ""

    fun setPkceVerifier(ctx: Context, v: String) =
        sp(ctx).edit().putString("pkce_verifier", v).apply()

    /** Momento dell'ultima sincronizzazione (ISO-8601). */
    fun ultimoSync(ctx: Context): String =
        sp(ctx).getString("ultimo_sync", "") ?: ""

    /**
     * The string is stored as given; its format is not checked here.
     */
    fun setUltimoSync(ctx: Context, iso: String) =
        sp(ctx).edit().putString("ultimo_sync", iso).apply()

    /** Cancella token, e-mail e id utente della sessione cloud. */
    fun clearCloudSession(ctx: Context) =
        sp(ctx).edit()
            .remove("cloud_refresh_token")
            .remove("cloud_email")
            .remove("cloud_user_id")
            .apply()
}
