package com.bririvik.app

import android.content.Context
import android.util.Log
import java.util.Locale
import org.json.JSONObject

/**
 * Sa leggere l'elenco delle lingue e tenere in cache l'ultima versione ricevuta, così il menù si
 * apre anche senza rete: una lista d'emergenza minima c'è sempre, non si mostra mai un elenco vuoto.
 */
object Lingue {

    const val AUTOMATICO_MINIMO = "auto"
    const val COME_INPUT_MINIMO = "same"

    data class Voce(val codice: String, val nome: String, val sperimentale: Boolean)

    private const val CHIAVE = "lingue_cache"

    /** Scarica se può e poi restituisce la cache. */
    fun elenco(ctx: Context, aggiorna: Boolean = true): List<Voce> {
        // A failed refresh is only logged. The cache written by the last successful download stays
        // in use.
        if (aggiorna) runCatching { CloudSync.lingue() }.onSuccess { salva(ctx, it) }
            .onFailure { Log.i("BririVik", "[LINGUE] elenco non aggiornato (${it.message}): uso la cache") }
        val grezzo = Prefs.sp(ctx).getString(CHIAVE, "") ?: ""
        if (grezzo.isBlank()) return minimo(ctx)
        // Unreadable JSON, or JSON with no valid entries, falls back to the preference language,
        // so the list is never empty.
        return runCatching { leggi(JSONObject(grezzo)) }.getOrNull()?.ifEmpty { minimo(ctx) } ?: minimo(ctx)
    }

    /** Valore di "come_input" nella cache, o quello minimo se manca. */
    fun comeInput(ctx: Context): String =
        campo(ctx, "come_input", COME_INPUT_MINIMO)

    /** Valore di "automatico" nella cache, o quello minimo se manca. */
    fun automatico(ctx: Context): String =
        campo(ctx, "automatico", AUTOMATICO_MINIMO)

    /** Nome per parlarne: quello nella lingua della UI, poi quello del catalogo, infine il codice. */
    fun nome(ctx: Context, codice: String): String {
        // This reads the cache without refreshing, so naming a language never waits on the
        // network.
        val nome = elenco(ctx, aggiorna = false).firstOrNull { it.codice == codice }?.nome
        return tradotto(codice) ?: nome ?: codice
    }

    /**
     * Etichetta per il menù: il nome nella lingua della UI, poi, accanto, quello nativo.
     * "Tedesco — Deutsch", "Giapponese — 日本語".
     * Una voce non nota a Locale tipo "jbo" (lojban) resta col nome del catalogo.
     */
    fun etichetta(ctx: Context, codice: String): String {
        val tradotto = tradotto(codice)
        val nativo = elenco(ctx, aggiorna = false).firstOrNull { it.codice == codice }?.nome
        return componiEtichetta(tradotto, nativo, codice)
    }

    internal fun componiEtichetta(tradotto: String?, nativo: String?, codice: String): String {
        val nome = tradotto ?: nativo ?: codice
        // Only one name is shown when either is missing or when they differ only by case.
        // "Tedesco" with "Deutsch" gives "Tedesco — Deutsch". A null translation with "Lojban"
        // gives "Lojban".
        return if (tradotto == null || nativo == null || nativo.equals(tradotto, ignoreCase = true)) nome
        else "$nome — $nativo"
    }

    internal fun tradotto(codice: String, lingua: Locale = Locale.getDefault()): String? =
        if (codice.isBlank()) null else runCatching {
            // For languages it cannot name, Locale gives back the code itself, and that case is
            // filtered out. Ill-formed tags produce a blank name, which also becomes null. The
            // first letter is capitalised because Italian display names are lowercase, e.g.
            // "tedesco".
            Locale.forLanguageTag(codice).getDisplayLanguage(lingua)
                .takeIf { it.isNotBlank() && !it.equals(codice, ignoreCase = true) }
                ?.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }.getOrNull()

    private fun campo(ctx: Context, chiave: String, seNonSiSa: String): String {
        val grezzo = Prefs.sp(ctx).getString(CHIAVE, "") ?: ""
        if (grezzo.isBlank()) return seNonSiSa
        // A missing key, a blank value and a JSON parse error all yield the fallback.
        return runCatching { JSONObject(grezzo).optString(chiave, seNonSiSa) }.getOrDefault(seNonSiSa).ifBlank { seNonSiSa }
    }

    private fun salva(ctx: Context, j: JSONObject) {
        Prefs.sp(ctx).edit().putString(CHIAVE, j.toString()).apply()
    }

    private fun leggi(j: JSONObject): List<Voce> {
        val out = mutableListOf<Voce>()
        for ((griglia, sperimentale) in listOf("supportate" to false, "sperimentali" to true)) {
            // Supported entries come before experimental ones. A missing array is simply skipped,
            // and duplicates are kept.
            val array = j.optJSONArray(griglia) ?: continue
            for (i in 0 until array.length()) {
                val v = array.optJSONObject(i) ?: continue
                val codice = v.optString("codice", "")
                val nome = v.optString("nome", "")
                // Entries lacking either code or name are dropped rather than shown half empty.
                if (codice.isNotBlank() && nome.isNotBlank()) out += Voce(codice, nome, sperimentale)
            }
        }
        return out
    }

    /** Lingua d'emergenza senza cache: quella delle preferenze, col codice in maiuscolo come nome. */
    private fun minimo(ctx: Context): List<Voce> {
        val corrente = Prefs.language(ctx)
        // For example, "it" becomes Voce("it", "IT", false).
        return listOf(Voce(corrente, corrente.uppercase(), false))
    }
}
