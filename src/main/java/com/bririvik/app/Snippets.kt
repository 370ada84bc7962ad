/*
 * Stores trigger/expansion pairs as a JSON array in shared preferences, converts them to and from
 * an editable text form of one `trigger = expansion` per line, and expands them in text. load and
 * save round-trip the stored list, daTesto and aTesto round-trip the text form, and applica reads
 * the stored list before expanding.
 */
package com.bririvik.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Text expansions. Regola: il trigger da solo su una riga diventa l'espansione;
 * altrimenti ricambio le occorrenze nella frase.
 */
object Snippets {
    private const val KEY = "snippets_json"
    data class Snippet(val trigger: String, val expansion: String)

    fun load(ctx: Context): List<Snippet> {
        val raw = Prefs.sp(ctx).getString(KEY, "[]") ?: "[]"
        val out = mutableListOf<Snippet>()
        /**
         * A malformed array or entry ends parsing silently; snippets read before the failure are
         * still returned, and entries with an empty trigger or expansion are skipped.
         */
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val t = o.optString("trigger").trim()
                val e = o.optString("expansion")
                if (t.isNotEmpty() && e.isNotEmpty()) out.add(Snippet(t, e))
            }
        } catch (_: Exception) {}
        return out
    }

    fun save(ctx: Context, snippets: List<Snippet>) {
        val arr = JSONArray()
        snippets.forEach { arr.put(JSONObject().put("trigger", it.trigger).put("expansion", it.expansion)) }
        Prefs.sp(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // === Ponte di testo: l'editor "trigger = espansione" ===

    /** Righe `trigger = espansione` → lista. */
    fun daTesto(lines: List<String>): List<Snippet> {
        val out = mutableListOf<Snippet>()
        val visti = mutableSetOf<String>()
        for (raw in lines) {
            val linea = raw.trim()
            if (linea.isEmpty() || '=' !in linea) continue
            // The limit of 2 keeps any later '=' in the expansion: "a = b=c" gives trigger "a" and
            // expansion "b=c".
            val parti = linea.split('=', limit = 2)
            val trigger = parti[0].trim()
            // Turns the literal backslash-n that aTesto writes back into a real newline.
            val espansione = parti[1].trim().replace("\\n", "\n")
            if (trigger.isEmpty() || espansione.isEmpty()) continue
            if (!visti.add(trigger.lowercase())) continue // primo vince: niente duplicati
            out.add(Snippet(trigger, espansione))
        }
        return out
    }

    /** Lista → testo: una riga per coppia. */
    fun aTesto(snippets: List<Snippet>) =
        snippets.joinToString("\n") { "${it.trigger} = ${it.expansion.replace("\n", "\\n")}" }

    /** Applica gli snippet salvati al testo. */
    fun applica(ctx: Context, text: String): String = applica(text, load(ctx))

    /** Versione senza Context, con la lista data. */
    fun applica(text: String, snippets: List<Snippet>): String {
        if (snippets.isEmpty() || text.isBlank()) return text
        // Trailing punctuation is ignored, so "Addr." alone matches trigger "addr".
        val norm = text.trim().trimEnd('.', ',', ';', '?', '!', ':', '-').trim()
        // The first matching snippet wins and its expansion replaces the whole text.
        for (s in snippets) if (norm.equals(s.trigger, true)) return s.expansion
        var out = text
        for (s in snippets) {
            // Snippets run in list order on the previous result, so a later trigger can match text
            // an earlier expansion inserted; the lambda form inserts the expansion literally,
            // without treating '$' as a group reference.
            out = Regex("\\b" + Regex.escape(s.trigger) + "\\b", RegexOption.IGNORE_CASE)
                .replace(out) { s.expansion }
        }
        return out
    }
}
