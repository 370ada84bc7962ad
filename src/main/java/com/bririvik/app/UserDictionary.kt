package com.bririvik.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dizionario personale: i termini dell'utente (con le varianti in cui la
 * dettatura li storpia) e le correzioni apprese (sbagliata → giusta).
 * Qui si incontrano le regole: [CorrectionGuard], [ModificheIsolate],
 * [LessicoComune], [PhoneticIt], [MorfologiaIt].
 */
object UserDictionary {

    private const val KEY_VOCI = "user_dictionary_json"
    private const val KEY_CORREZIONI = "learned_corrections_json"
    private const val TAG = "BririVik"

    /** Oltre tante parole toccate una modifica è una riscrittura. */
    private const val MAX_CAMBI = 3

    /** Lunghezza massima del prompt per il riconoscimento vocale. */
    private const val MAX_PROMPT = 800

    data class Entry(
        val term: String,
        val hint: String,
        val category: String,
        val usageCount: Int,
        val variants: MutableList<String>,
        val source: String,
        var pinned: Boolean,
        var updatedAt: String,
    )

    /** Esito di [learnCorrections]: termini appresi, correzioni solo grammaticali, domande da fare. */
    data class LearnResult(
        val learned: List<String>,
        val skippedGrammar: Int,
        val daChiedere: List<Pair<String, String>>,
        val daProporre: List<Pair<String, String>>,
    )

    fun load(ctx: Context): MutableList<Entry> {
        val out = mutableListOf<Entry>()
        try {
            val arr = JSONArray(Prefs.sp(ctx).getString(KEY_VOCI, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val term = o.optString("term").trim()
                if (term.isEmpty()) continue
                val va = o.optJSONArray("variants") ?: JSONArray()
                out.add(Entry(term, o.optString("hint"), o.optString("category"), o.optInt("usage_count"),
                    MutableList(va.length()) { va.getString(it) }, o.optString("source", "manual"),
                    o.optBoolean("pinned"), o.optString("updated_at")))
            }
        } catch (_: Exception) {}
        return out
    }

    fun save(ctx: Context, voci: List<Entry>) {
        val arr = JSONArray()
        for (e in voci) arr.put(JSONObject().put("term", e.term).put("hint", e.hint)
            .put("category", e.category).put("usage_count", e.usageCount)
            .put("variants", JSONArray(e.variants)).put("source", e.source)
            .put("pinned", e.pinned).put("updated_at", e.updatedAt))
        Prefs.sp(ctx).edit().putString(KEY_VOCI, arr.toString()).apply()
    }

    // ── Quello che la dettatura manda al servizio ─────────────────────────

    /** Prima le fissate, poi le più usate. */
    private fun ordinate(voci: List<Entry>) =
        voci.sortedWith(compareByDescending<Entry> { it.pinned }.thenByDescending { it.usageCount })

    /** Tutti i termini, separati da virgola. */
    fun allTerms(ctx: Context): String = ordinate(load(ctx)).joinToString(", ") { it.term }

    /** I termini inseriti a mano dall'utente, separati da virgola. */
    fun manualTerms(ctx: Context): String =
        ordinate(load(ctx)).filter { it.source == "manual" }.joinToString(", ") { it.term }

    /** Oggetto JSON variante → termine; vuoto se non ci sono varianti. */
    fun allVariants(ctx: Context): String {
        val o = JSONObject()
        for (e in load(ctx)) for (v in e.variants) o.put(v, e.term)
        return if (o.length() == 0) "" else o.toString()
    }

    /** I termini più importanti, finché stanno in [MAX_PROMPT] caratteri. */
    fun buildAsrPrompt(ctx: Context): String {
        val sb = StringBuilder()
        for (e in ordinate(load(ctx))) {
            if (sb.length + e.term.length + 2 > MAX_PROMPT) break
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(e.term)
        }
        return sb.toString()
    }

    /** Sezione del vocabolario per il correttore: un termine per riga, con nota e varianti. */
    fun buildProofreadSection(ctx: Context): String {
        val voci = ordinate(load(ctx))
        if (voci.isEmpty()) return ""
        return "Vocabolario dell'utente (scrivi questi termini esattamente così):\n" +
            voci.joinToString("\n") { e ->
                "- ${e.term}" + (if (e.hint.isNotBlank()) " (${e.hint})" else "") +
                    (if (e.variants.isNotEmpty()) "; può arrivare come: ${e.variants.joinToString(", ")}" else "")
            }
    }

    // ── Correzioni apprese ────────────────────────────────────────────────

    fun learnedCorrections(ctx: Context): Map<String, String> {
        val out = linkedMapOf<String, String>()
        try {
            val o = JSONObject(Prefs.sp(ctx).getString(KEY_CORREZIONI, "{}") ?: "{}")
            for (k in o.keys()) out[k] = o.getString(k)
        } catch (_: Exception) {}
        return out
    }

    fun clearLearnedCorrections(ctx: Context) = Prefs.sp(ctx).edit().remove(KEY_CORREZIONI).apply()

    /** Parola intera, senza distinzione di maiuscole. */
    private fun parolaIntera(s: String) =
        Regex("(?<![\\p{L}\\p{N}_])" + Regex.escape(s) + "(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)

    /** Applica le correzioni apprese a parole intere, dalle più lunghe. */
    fun applyLearnedCorrections(ctx: Context, text: String): String =
        learnedCorrections(ctx).entries.sortedByDescending { it.key.length }
            .fold(text) { t, (sbagliata, giusta) -> parolaIntera(sbagliata).replace(t) { giusta } }

    private fun salva(ctx: Context, voci: List<Entry>, regole: Map<String, String>) {
        save(ctx, voci)
        Prefs.sp(ctx).edit().putString(KEY_CORREZIONI, JSONObject(regole).toString()).apply()
    }

    // ── Apprendimento ─────────────────────────────────────────────────────

    /** Regola sbagliata → giusta e termine giusto con la sbagliata fra le varianti. */
    private fun impara(voci: MutableList<Entry>, regole: MutableMap<String, String>, sbagliata: String, giusta: String): Boolean {
        var cambiato = false
        if (!sbagliata.equals(giusta, true) && regole[sbagliata] != giusta) {
            regole.keys.removeAll { it.equals(sbagliata, true) }
            regole[sbagliata] = giusta
            cambiato = true
        }
        val voce = voci.firstOrNull { it.term.equals(giusta, true) }
        if (voce == null) {
            val varianti = if (sbagliata.equals(giusta, true)) mutableListOf() else mutableListOf(sbagliata)
            voci += Entry(giusta, "", "", 0, varianti, "auto", false, Lapidi.adesso())
            return true
        }
        if (!voce.term.equals(sbagliata, true) && voce.variants.none { it.equals(sbagliata, true) }) {
            voce.variants += sbagliata
            voce.updatedAt = Lapidi.adesso()
            cambiato = true
        }
        return cambiato
    }

    /** La grafia [nuova] prende il posto del termine [vecchia], che resta come variante. */
    private fun rinomina(ctx: Context, voci: MutableList<Entry>, regole: MutableMap<String, String>, vecchia: String, nuova: String): Boolean {
        val i = voci.indexOfFirst { it.term.equals(vecchia, true) }
        if (i < 0 || voci[i].term == nuova) return false
        val e = voci[i]
        val varianti = e.variants.filterNot { it.equals(nuova, true) }.toMutableList()
        if (!CorrectionGuard.eSoloMaiuscole(nuova, e.term)) varianti += e.term
        voci[i] = e.copy(term = nuova, variants = varianti, updatedAt = Lapidi.adesso())
        // Le regole che scrivevano la vecchia grafia ora scrivono la nuova.
        for (k in regole.keys.toList()) if (regole[k].equals(e.term, true)) regole[k] = nuova
        // Come nel dizionario: un termine rinominato lascia la lapide del vecchio.
        if (!e.term.equals(nuova, true)) CloudSyncManager.segnaCancellato(ctx, e.term)
        return true
    }

    /**
     * Impara dalle modifiche di [corrected] rispetto a [original]. [silenzioso]:
     * apprendimento automatico, e ciò che è dubbio resta da chiedere all'utente;
     * altrimenti l'utente ha chiesto di imparare e il suo sì è già dato.
     */
    @Synchronized
    fun learnCorrections(ctx: Context, original: String, corrected: String, silenzioso: Boolean = false): LearnResult {
        LessicoComune.carica(ctx)
        val voci = load(ctx)
        val regole = learnedCorrections(ctx).toMutableMap()
        val appresi = mutableListOf<String>()
        val daChiedere = mutableListOf<Pair<String, String>>()
        val daProporre = mutableListOf<Pair<String, String>>()
        var grammatica = 0
        // Grafia diversa di un termine del dizionario.
        for ((vecchia, nuova) in ModificheIsolate.coppieGrafia(original, corrected)) {
            val voce = voci.firstOrNull {
                CorrectionVerifier.normalizeToken(it.term) == CorrectionVerifier.normalizeToken(vecchia) && it.term != nuova
            } ?: continue
            if (silenzioso) daChiedere += voce.term to nuova
            else if (rinomina(ctx, voci, regole, voce.term, nuova)) appresi += nuova
        }
        val termini = voci.map { it.term }
        for ((sbagliata, giusta) in ModificheIsolate.coppieIsolate(original, corrected)) {
            if (CorrectionGuard.isGrammarCorrection(sbagliata, giusta)) { grammatica++; continue }
            // Un numero cambiato è contenuto, non vocabolario.
            if (MorfologiaIt.numeriDiversi(sbagliata, giusta)) continue
            val (rischiosa, motivo) = CorrectionGuard.isRiskyCorrection(sbagliata, giusta, termini, regole)
            if (rischiosa) { Log.i(TAG, "[IMPARA] '$sbagliata' -> '$giusta' scartata: $motivo"); continue }
            // Una parola comune riscritta ovunque: solo col sì dell'utente.
            if (silenzioso && LessicoComune.eComune(sbagliata)) { daProporre += sbagliata to giusta; continue }
            if (impara(voci, regole, sbagliata, giusta)) appresi += giusta
        }
        if (appresi.isNotEmpty()) salva(ctx, voci, regole)
        return LearnResult(appresi, grammatica, daChiedere, daProporre)
    }

    /** L'utente ha detto sì a imparare [original] → [corrected]. */
    @Synchronized
    fun imparaApprovata(ctx: Context, original: String, corrected: String): Boolean {
        val voci = load(ctx)
        val regole = learnedCorrections(ctx).toMutableMap()
        return impara(voci, regole, original, corrected).also { if (it) salva(ctx, voci, regole) }
    }

    /** L'utente ha detto sì a scrivere il termine [old] come [new]. */
    @Synchronized
    fun cambiaGrafia(ctx: Context, old: String, new: String): Boolean {
        val voci = load(ctx)
        val regole = learnedCorrections(ctx).toMutableMap()
        return rinomina(ctx, voci, regole, old, new).also { if (it) salva(ctx, voci, regole) }
    }

    /**
     * Si può imparare da questa modifica senza chiedere? Solo poche modifiche
     * isolate che sembrano errori della dettatura, non una riscrittura.
     */
    fun modificheAffidabili(dettato: String, corretto: String): Pair<Boolean, String> {
        val passi = ModificheIsolate.allinea(dettato, corretto)
        val parole = passi.count { it.originale.isNotEmpty() }
        val toccate = passi.count { it.etichetta == ModificheIsolate.SUBSTITUTION || it.etichetta == ModificheIsolate.DELETE }
        if (toccate > MAX_CAMBI || toccate * 2 > parole) return false to "riscrittura: $toccate parole toccate su $parole"
        val coppie = ModificheIsolate.coppieIsolate(dettato, corretto)
            .filterNot { CorrectionGuard.isGrammarCorrection(it.first, it.second) }
        val grafia = ModificheIsolate.coppieGrafia(dettato, corretto)
        if (coppie.isEmpty() && grafia.isEmpty()) return false to "nessuna modifica isolata da imparare"
        coppie.firstOrNull {
            !CorrectionGuard.looksLikeVocabulary(it.first, it.second) ||
                !CorrectionGuard.sembraArtefattoAsr(it.first, it.second).first
        }?.let { return false to "'${it.first}' -> '${it.second}' non sembra un errore della dettatura" }
        return true to "${coppie.size + grafia.size} modifiche isolate"
    }

    /**
     * Impara il vocabolario che il correttore ha sistemato nel dettato: solo
     * parole non comuni, che suonano come quella sentita e passano le regole.
     */
    @Synchronized
    fun autoLearnFromProofread(ctx: Context, raw: String?, final: String) {
        if (raw.isNullOrBlank() || raw.trim() == final.trim()) return
        LessicoComune.carica(ctx)
        val voci = load(ctx)
        val regole = learnedCorrections(ctx).toMutableMap()
        val termini = voci.map { it.term }
        val appresi = mutableListOf<String>()
        for ((sbagliata, giusta) in ModificheIsolate.coppieIsolate(raw, final)) {
            if (!CorrectionGuard.looksLikeVocabulary(sbagliata, giusta) || MorfologiaIt.numeriDiversi(sbagliata, giusta)) continue
            if (LessicoComune.eComune(sbagliata) || LessicoComune.eComune(giusta)) continue
            if (!PhoneticIt.soundsAlike(sbagliata, giusta)) continue
            if (CorrectionGuard.isRiskyCorrection(sbagliata, giusta, termini, regole).first) continue
            if (impara(voci, regole, sbagliata, giusta)) appresi += giusta
        }
        if (appresi.isNotEmpty()) {
            salva(ctx, voci, regole)
            Log.i(TAG, "[IMPARA] dal correttore: $appresi")
        }
    }

    /** Conta un uso per ogni termine presente nel testo. */
    @Synchronized
    fun autoIncrementFromText(ctx: Context, text: String) {
        val voci = load(ctx)
        var cambiate = false
        for (i in voci.indices) if (parolaIntera(voci[i].term).containsMatchIn(text)) {
            voci[i] = voci[i].copy(usageCount = voci[i].usageCount + 1, updatedAt = Lapidi.adesso())
            cambiate = true
        }
        if (cambiate) save(ctx, voci)
    }

    // ── Riparazioni prima della sincronizzazione ──────────────────────────

    /** Ripara le contraddizioni fra termini e varianti: (voci riparate, riparazioni fatte). */
    fun normalizza(entries: List<Entry>): Pair<List<Entry>, List<String>> {
        val riparazioni = mutableListOf<String>()
        val termini = entries.map { it.term.lowercase() }.toSet()
        val out = mutableListOf<Entry>()
        for (e in entries) {
            if (CorrectionGuard.eParolaGrammaticale(e.term)) { riparazioni += "'${e.term}' tolta: parola grammaticale"; continue }
            var termine = e.term
            val varianti = mutableListOf<String>()
            for (v in e.variants.map { it.trim() }) {
                val motivo = when {
                    v.isEmpty() || v == termine || varianti.any { it.equals(v, true) } -> "doppia o vuota"
                    CorrectionGuard.eSoloMaiuscole(termine, v) -> "solo maiuscole"
                    CorrectionGuard.eRipetizione(termine, v) -> "ripetizione"
                    CorrectionGuard.eTaglioDiParole(termine, v) -> "taglio di parole"
                    CorrectionGuard.eParolaGrammaticale(v) -> "parola grammaticale"
                    CorrectionGuard.eUnIndirizzo(v) -> "indirizzo"
                    else -> null
                }
                if (motivo != null) { riparazioni += "'$termine': variante '$v' tolta ($motivo)"; continue }
                val (rovesciata, perche) = CorrectionGuard.varianteRovesciata(termine, v)
                // Un termine scritto a mano dall'utente è la grafia buona per definizione.
                if (rovesciata && e.source != "manual" && v.lowercase() !in termini) {
                    riparazioni += "'$termine' diventa '$v': $perche"
                    varianti += termine
                    termine = v
                } else varianti += v
            }
            out += if (termine == e.term && varianti == e.variants) e
            else e.copy(term = termine, variants = varianti, updatedAt = Lapidi.adesso())
        }
        return out to riparazioni
    }
}
