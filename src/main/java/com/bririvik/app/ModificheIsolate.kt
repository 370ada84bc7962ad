package com.bririvik.app

/**
 * Isola le correzioni a partire dall'allineamento parola per parola di due frasi.
 */
object ModificheIsolate {

    const val MATCH = "M"
    const val CASING = "C"
    const val SUBSTITUTION = "S"
    const val INSERT = "I"
    const val DELETE = "D"
    const val NONE = "Z"

    // Segni intatti: match, solo maiuscole o forma vuota.
    private val INTATTI = setOf(MATCH, CASING, NONE)

    /**
     * Strips leading and trailing runs of anything but letters, digits, underscore and apostrophe,
     * so "«Ciao!»" becomes "Ciao" while an elided "l'" keeps its apostrophe.
     */
    private val PUNTEGGIATURA_DI_BORDO =
        Regex("""^[^\p{L}\p{N}_']+|[^\p{L}\p{N}_']+$""")

    // Segni di fine frase per l'eccezione della maiuscola di inizio frase.
    private val FINE_FRASE = listOf(".", "!", "?", ":", ";", "…")

    /** Forma nuda: punteggiatura di bordo via, maiuscole intatte. */
    fun nuda(forma: String?): String =
        (forma ?: "").replace(PUNTEGGIATURA_DI_BORDO, "").trim()

    data class Passo(
        val etichetta: String,
        val originale: String = "",
        val modificato: String = "",
    )

    /**
     * Equal norms with different raw text give C, so C also covers punctuation-only differences; a
     * token whose norm is empty gives Z.
     */
    private fun etichettaUguali(a: CorrectionVerifier.Token, b: CorrectionVerifier.Token): String = when {
        a.norm.isEmpty() -> NONE
        a.raw == b.raw -> MATCH
        else -> CASING
    }

    private fun passiDaReplace(
        orig: List<CorrectionVerifier.Token>,
        corr: List<CorrectionVerifier.Token>,
    ): List<Passo> {
        val passi = mutableListOf<Passo>()
        val comuni = minOf(orig.size, corr.size)
        repeat(comuni) { k ->
            val a = orig[k]
            val b = corr[k]
            passi += if (a.norm == b.norm) {
                Passo(etichettaUguali(a, b), a.raw, b.raw)
            } else {
                Passo(SUBSTITUTION, a.raw, b.raw)
            }
        }
        for (k in comuni until orig.size) passi += Passo(DELETE, orig[k].raw, "")
        for (k in comuni until corr.size) passi += Passo(INSERT, "", corr[k].raw)
        return passi
    }

    /**
     * Allineamento parola per parola; nei blocchi 'replace' le coppie con la stessa
     * forma normalizzata restano uguali, le altre diventano S, le eccedenze D o I.
     */
    fun allinea(dettato: String, corretto: String): List<Passo> {
        val orig = CorrectionVerifier.tokenize(dettato)
        val corr = CorrectionVerifier.tokenize(corretto)
        val passi = ArrayList<Passo>()
        // Matching runs on normalized forms, while steps keep the raw text; each step becomes the
        // character of vettore at the same index, which the neighbour checks rely on.
        for (op in CorrectionVerifier.opcodes(orig.map { it.norm }, corr.map { it.norm })) {
            when (op.tag) {
                CorrectionVerifier.Tag.EQUAL -> for (k in 0 until op.i2 - op.i1) {
                    val a = orig[op.i1 + k]
                    val b = corr[op.j1 + k]
                    passi += Passo(etichettaUguali(a, b), a.raw, b.raw)
                }
                CorrectionVerifier.Tag.REPLACE ->
                    passi += passiDaReplace(orig.subList(op.i1, op.i2), corr.subList(op.j1, op.j2))
                CorrectionVerifier.Tag.DELETE ->
                    for (i in op.i1 until op.i2) passi += Passo(DELETE, orig[i].raw, "")
                CorrectionVerifier.Tag.INSERT ->
                    for (j in op.j1 until op.j2) passi += Passo(INSERT, "", corr[j].raw)
            }
        }
        return passi
    }

    /** Etichette allineate in un'unica stringa parallela ai passi. */
    fun vettore(passi: List<Passo>): String = passi.joinToString("") { it.etichetta }

    private fun viciniIntatti(v: String, primaI: Int, dopoI: Int): Boolean {
        val prima = if (primaI >= 0) v[primaI].toString() else null
        val dopo = if (dopoI < v.length) v[dopoI].toString() else null
        // A step with no neighbours at all, as in a one-word sentence, is never isolated; a
        // missing neighbour at one edge counts as intact.
        if (prima == null && dopo == null) return false // nessun vicino
        if (prima != null && prima !in INTATTI) return false
        if (dopo != null && dopo !in INTATTI) return false
        return true
    }

    /** S singole con vicini intatti. */
    private fun indiciIsolati(v: String): List<Int> = (v.indices).filter { i ->
        v[i].toString() == SUBSTITUTION && viciniIntatti(v, i - 1, i + 1)
    }

    /** Coppie SD/DS con vicini intatti; torna l'indice della S come per indiciIsolati. */
    private fun indiciCancellazioneSostituzione(v: String): List<Int> {
        val trovati = mutableListOf<Int>()
        // maxOf keeps the range empty for strings shorter than two.
        for (start in 0 until maxOf(0, v.length - 1)) {
            val f = v.substring(start, start + 2)
            if (f != "SD" && f != "DS") continue
            if (viciniIntatti(v, start - 1, start + 2)) {
                // For "MSDM" the window at 1 is "SD", and index 1 is returned.
                trovati += start + f.indexOf(SUBSTITUTION)
            }
        }
        return trovati
    }

    /** Vero se il passo cambia solo la maiuscola iniziale di una parola a inizio frase. */
    private fun eMaiuscolaDiInizioFrase(passi: List<Passo>, i: Int): Boolean {
        val a = nuda(passi[i].originale)
        val b = nuda(passi[i].modificato)
        // The forms need the same length, the same tail and first letters equal ignoring case:
        // "casa" to "Casa" qualifies, "casa" to "Cassa" does not.
        if (a.isEmpty() || b.isEmpty() || a.length != b.length) return false
        if (a.substring(1) != b.substring(1)) return false
        if (a[0].lowercaseChar() != b[0].lowercaseChar()) return false
        if (i == 0) return true
        // A deleted previous word has an empty corrected form, so its original text decides.
        val precedente = passi[i - 1].modificato.ifEmpty { passi[i - 1].originale }.trim()
        return FINE_FRASE.any { precedente.endsWith(it) }
    }

    /**
     * Coppie [originale, modificato] isolate, in forma nuda, deduplicate senza
     * distinzione di maiuscole sul modificato.
     */
    fun coppieIsolate(dettato: String, corretto: String): List<Pair<String, String>> {
        val passi = allinea(dettato, corretto)
        val v = vettore(passi)
        val indici = (indiciIsolati(v) + indiciCancellazioneSostituzione(v)).distinct().sorted()
        val coppie = ArrayList<Pair<String, String>>()
        val visti = LinkedHashSet<String>()
        for (i in indici) {
            val originale = nuda(passi[i].originale)
            val modificato = nuda(passi[i].modificato)
            val chiave = modificato.lowercase()
            // The first occurrence wins, and a key is recorded only when both forms are nonempty.
            if (chiave.isEmpty() || originale.isEmpty() || !visti.add(chiave)) continue
            coppie += originale to modificato
        }
        return coppie
    }

    /**
     * Correzioni di grafia: passi C con vicini intatti e forme nude diverse, esclusa la
     * maiuscola di inizio frase; deduplicate senza distinzione di maiuscole.
     */
    fun coppieGrafia(dettato: String, corretto: String): List<Pair<String, String>> {
        val passi = allinea(dettato, corretto)
        val v = vettore(passi)
        val coppie = ArrayList<Pair<String, String>>()
        val visti = LinkedHashSet<String>()
        for (i in passi.indices) {
            val passo = passi[i]
            if (passo.etichetta != CASING) continue
            // Unlike viciniIntatti, a step with no neighbours passes here, so a single-word
            // sentence can yield a pair.
            val prima = if (i > 0) v[i - 1].toString() else null
            val dopo = if (i + 1 < v.length) v[i + 1].toString() else null
            if (prima != null && prima !in INTATTI) continue
            if (dopo != null && dopo !in INTATTI) continue
            if (nuda(passo.originale) == nuda(passo.modificato)) continue // cambia solo la punteggiatura
            if (eMaiuscolaDiInizioFrase(passi, i)) continue
            val modificato = nuda(passo.modificato)
            val chiave = modificato.lowercase()
            if (modificato.isEmpty() || !visti.add(chiave)) continue
            coppie += nuda(passo.originale) to modificato
        }
        return coppie
    }
}
