/*
 * Maps inflected Italian verb forms to a (lemma, tense) pair and uses that map to judge whether
 * two short quotations differ by an inflection of the same verb, with every other difference only
 * phonetic. Each verb's table comes from coniuga, which merges hand-written irregular lists with
 * the regular endings built by regolari. PARADIGMI joins all the tables and drops any form that
 * would point to two different entries. grammaticaChiusa tokenizes both quotations, may drop one
 * clitic to align them, then checks each token pair with stessaFlessione or
 * PhoneticIt.soundsAlike.
 */
package com.bririvik.app

/**
 * Paradigmi di flessione italiana: per ogni forma conosciuta, il lemma e il tempo a cui appartiene.
 */
object ParadigmiIt {

    /** Lunghezza massima, in token, di una citazione confrontabile. */
    const val MAX_TOKEN_SPAN = 3

    /** Pronomi clitici che possono mancare in una delle due citazioni. */
    private val CLITICI: Set<String> = setOf(
        "mi", "ti", "ci", "vi", "si", "ne", "gli",
        "me", "te", "ce", "ve", "se", "glielo", "gliela", "glieli", "gliele", "gliene",
    )

    /** Una tabella per verbo: forma → (lemma, tempo). */
    private val TABELLE: List<Map<String, Pair<String, String>>> = listOf(
        coniuga("essere", mapOf(
            "presente" to listOf("sono", "sei", "e", "siamo", "siete", "sia", "siano", "siate", "sii"),
            "imperfetto" to listOf("ero", "eri", "era", "eravamo", "eravate", "erano",
                "fossi", "fosse", "fossimo", "foste", "fossero"),
            "futuro" to listOf("saro", "sarai", "sara", "saremo", "sarete", "saranno"),
            "condizionale" to listOf("sarei", "saresti", "sarebbe", "saremmo", "sareste", "sarebbero"),
            "passato_remoto" to listOf("fui", "fosti", "fu", "fummo", "furono"),
        )),
        coniuga("avere", mapOf(
            "presente" to listOf("ho", "hai", "ha", "abbiamo", "avete", "hanno", "abbia", "abbiano", "abbiate"),
            "passato_remoto" to listOf("ebbi", "ebbe", "ebbero", "avemmo"),
        ) + regolari("ave", "ave", "avr")),
        coniuga("fare", mapOf(
            "presente" to listOf("faccio", "fai", "fa", "facciamo", "fate", "fanno", "faccia", "facciano", "facciate"),
            "passato_remoto" to listOf("feci", "fece", "fecero", "facemmo"),
        ) + regolari("face", "face", "far")),
        coniuga("stare", mapOf(
            "presente" to listOf("sto", "stai", "sta", "stiamo", "state", "stanno", "stia", "stiano", "stiate"),
            "passato_remoto" to listOf("stetti", "stette", "stettero", "stemmo"),
        ) + regolari("sta", "ste", "star")),
        coniuga("andare", mapOf(
            "presente" to listOf("vado", "vai", "va", "andiamo", "andate", "vanno", "vada", "vadano", "andiate"),
        ) + regolari("anda", "anda", "andr")),
        coniuga("dare", mapOf(
            "presente" to listOf("do", "diamo", "danno", "dia", "diano", "diate"),
            "passato_remoto" to listOf("diedi", "diede", "diedero", "demmo"),
        ) + regolari("da", "de", "dar")),
        coniuga("potere", mapOf(
            "presente" to listOf("posso", "puoi", "puo", "possiamo", "potete", "possono", "possa", "possano", "possiate"),
        ) + regolari("pote", "pote", "potr")),
        coniuga("volere", mapOf(
            "presente" to listOf("voglio", "vuoi", "vuole", "vogliamo", "volete", "vogliono", "voglia", "vogliano", "vogliate"),
        ) + regolari("vole", "vole", "vorr")),
        coniuga("dovere", mapOf(
            "presente" to listOf("devo", "devi", "deve", "dobbiamo", "dovete", "devono", "debba", "debbano", "dobbiate"),
        ) + regolari("dove", "dove", "dovr")),
        coniuga("sapere", mapOf(
            "presente" to listOf("so", "sai", "sa", "sappiamo", "sapete", "sanno", "sappia", "sappiano", "sappiate"),
            "passato_remoto" to listOf("seppi", "seppe", "seppero", "sapemmo"),
        ) + regolari("sape", "sape", "sapr")),
        coniuga("venire", mapOf(
            "presente" to listOf("vengo", "vieni", "viene", "veniamo", "venite", "vengono", "venga", "vengano", "veniate"),
            "passato_remoto" to listOf("venni", "venne", "vennero", "venimmo"),
        ) + regolari("veni", "veni", "verr")),
        coniuga("uscire", mapOf(
            "presente" to listOf("esco", "esci", "esce", "usciamo", "uscite", "escono", "esca", "escano", "usciate"),
        ) + regolari("usci", "usci", "uscir")),
        coniuga("tenere", mapOf(
            "presente" to listOf("tengo", "tieni", "tiene", "teniamo", "tenete", "tengono", "tenga", "tengano", "teniate"),
            "passato_remoto" to listOf("tenni", "tenne", "tennero", "tenemmo"),
        ) + regolari("tene", "tene", "terr")),
        coniuga("dire", mapOf(
            "presente" to listOf("dico", "dici", "dice", "diciamo", "dite", "dicono", "dica", "dicano", "diciate"),
            "passato_remoto" to listOf("dissi", "disse", "dissero", "dicemmo"),
        ) + regolari("dice", "dice", "dir")),
    )

    /** Vero se le due forme hanno lo stesso lemma e lo stesso tempo. */
    fun stessaFlessione(a: String, b: String): Boolean {
        // Both tokens are normalized before the lookup, so any form missing from PARADIGMI,
        // including the contested forms removed there, makes the answer false.
        val la = PARADIGMI[CorrectionVerifier.normalizeToken(a)] ?: return false
        val lb = PARADIGMI[CorrectionVerifier.normalizeToken(b)] ?: return false
        // Pair equality needs both lemma and tense to match: "sono" and "sei" are both (essere,
        // presente), but "sono" and "ero" differ because "ero" is (essere, imperfetto).
        return la == lb
    }

    /** forma → (lemma, tempo); le forme che compaiono con voci diverse vengono tolte. */
    val PARADIGMI: Map<String, Pair<String, String>> = buildMap {
        // Collects forms claimed by two different entries; they stay in the map until the loop
        // ends, so later tables still see them and are checked against them.
        val contese = LinkedHashSet<String>()
        for (tabella in TABELLE) {
            for ((forma, voce) in tabella) {
                val esistente = get(forma)
                // A repeat with the same entry is simply stored again; only a differing entry
                // marks the form as contested, whatever table it comes from.
                if (esistente != null && esistente != voce) contese.add(forma) else put(forma, voce)
            }
        }
        // Removal comes after every table is read, so a contested form is dropped even if its
        // first table would otherwise keep it.
        for (forma in contese) remove(forma)
    }

    /** Imperfetto (con congiuntivo imperfetto), futuro e condizionale regolari a partire dalle radici. */
    private fun regolari(stemImperfetto: String, stemCongiuntivo: String, stemFuturo: String): Map<String, List<String>> =
        mapOf(
            "imperfetto" to (listOf("vo", "vi", "va", "vamo", "vate", "vano").map { stemImperfetto + it } +
                listOf("ssi", "sse", "ssimo", "ste", "ssero").map { stemCongiuntivo + it }),
            "futuro" to listOf("o", "ai", "a", "emo", "ete", "anno").map { stemFuturo + it },
            "condizionale" to listOf("ei", "esti", "ebbe", "emmo", "este", "ebbero").map { stemFuturo + it },
        )

    /** Associa ogni forma al lemma e al primo tempo in cui compare. */
    private fun coniuga(lemma: String, gruppi: Map<String, List<String>>): Map<String, Pair<String, String>> {
        // Insertion order is kept, and the tenses are visited in the order the group map lists
        // them.
        val forme = LinkedHashMap<String, Pair<String, String>>()
        for ((tempo, lista) in gruppi) {
            for (forma in lista) {
                // The containsKey check makes the first tense win when a form appears under two
                // tenses of the same verb.
                if (!forme.containsKey(forma)) forme[forma] = lemma to tempo
            }
        }
        return forme
    }

    /**
     * Grammatica chiusa fra due citazioni (≤ 3 token ciascuna).
     *
     * Vero se le citazioni differiscono almeno per una flessione dello stesso verbo e ogni altra
     * differenza è fonetica; un solo clitico in più nell'originale viene ignorato.
     */
    fun grammaticaChiusa(
        originale: String, proposto: String,
        sogliaDi: ((String, String) -> Double)? = null,
    ): Boolean {
        // Splitting can leave an empty first piece when there is leading whitespace, and
        // normalization may empty a token, so empty tokens are filtered out.
        val o = originale.split("\\s+".toRegex()).map { CorrectionVerifier.normalizeToken(it) }.filter { it.isNotEmpty() }
        val p = proposto.split("\\s+".toRegex()).map { CorrectionVerifier.normalizeToken(it) }.filter { it.isNotEmpty() }
        // Only spans of one to MAX_TOKEN_SPAN tokens on each side are compared.
        if (o.isEmpty() || p.isEmpty() || o.size > MAX_TOKEN_SPAN || p.size > MAX_TOKEN_SPAN) return false
        // With unequal lengths, alignment works only when the original is exactly one token longer
        // and contains a clitic. Example: ["mi", "sono"] against ["sei"] becomes ["sono"] against
        // ["sei"].
        val a = if (o.size == p.size) o else senzaUnClitico(o, p.size) ?: return false
        var cambiato = false
        // Tokens are paired by position after alignment, with no reordering.
        for ((x, y) in a.zip(p)) {
            if (x == y) continue
            when {
                // The inflection check runs before the phonetic one, so a same-verb, same-tense
                // pair counts as a change even when it would also sound alike.
                stessaFlessione(x, y) -> cambiato = true
                // The threshold comes from sogliaDi when given, otherwise 0.34; a single pair that
                // fails this test rejects the whole comparison.
                !PhoneticIt.soundsAlike(x, y, sogliaDi?.invoke(x, y) ?: 0.34) -> return false
            }
        }
        // Identical quotations, or ones that differ only phonetically, give false: at least one
        // inflection match is required.
        return cambiato
    }

    /** Toglie il primo clitico se così le lunghezze coincidono. */
    private fun senzaUnClitico(o: List<String>, n: Int): List<String>? {
        // Only an original exactly one token longer than the proposal can be trimmed.
        if (o.size != n + 1) return null
        for ((i, t) in o.withIndex()) {
            // Only the first clitic is removed, even if removing a later one would align the
            // tokens better.
            if (t in CLITICI) return o.subList(0, i) + o.subList(i + 1, o.size)
        }
        // Without any clitic the lengths cannot be matched, and the caller returns false.
        return null
    }
}
