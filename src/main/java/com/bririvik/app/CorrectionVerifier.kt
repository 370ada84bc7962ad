package com.bririvik.app

import java.text.Normalizer
import java.util.Locale

/**
 * Verificatore di fedeltà per la correzione LLM.
 *
 * La verifica è deterministica: confronta le due versioni sequenza di parole per
 * sequenza di parole e:
 *
 *  - tiene le riscritture che non cambiano la forma fonetica (apostrofo, accento,
 *    troncamento), con una soglia che dipende dalla lunghezza;
 *  - scarta le sostituzioni sostanziali e rimette l'originale;
 *  - accetta le cancellazioni di sola punteggiatura e, se abilitate, di
 *    intercalari, raddoppi e ripensamenti;
 *  - se è stata toccata oltre metà del testo, rinuncia e restituisce l'originale.
 */
object CorrectionVerifier {

    /** Una parola col separatore che la precede (spazi, newline) e la sua forma
     *  canonica per i confronti ([normalizeToken]). */
    data class Token(val raw: String, val norm: String, val sep: String)

    /**
     * Esito della verifica. [text] è il testo risultante; [rejected] sono le
     * modifiche scartate (originale → proposta); [accepted] quelle tenute, comprese
     * le inserzioni ("" → …) e le cancellazioni (… → ""). [bailedOut] vale quando la
     * verifica ha rinunciato e restituito l'originale.
     */
    data class Result(
        val text: String,
        val rejected: List<Pair<String, String>>,
        val accepted: List<Pair<String, String>>,
        val bailedOut: Boolean,
    ) {
        /** True se non ci sono modifiche scartate e la verifica non ha rinunciato. */
        val clean: Boolean get() = rejected.isEmpty() && !bailedOut
    }

    /**
     * Verifica [corrected] contro [original].
     *
     * @param vocabolarioAutorita vocabolario le cui parole proposte vanno accettate
     *   solo se foneticamente vicine all'originale; se null si usa [vocabulary].
     * @param pulizia ammette la cancellazione di intercalari e raddoppi.
     * @param ripensamenti ammette la cancellazione dei ripensamenti ("anzi", "volevo dire", …).
     */
    fun verify(
        original: String,
        corrected: String,
        vocabulary: List<String> = emptyList(),
        allowed: List<String> = emptyList(),
        pulizia: Boolean = false,
        ripensamenti: Boolean = false,
        vocabolarioAutorita: List<String>? = null,
    ): Result {
        // With a blank original there is nothing to protect, so the model's text is returned as it
        // stands and the result counts as clean.
        if (original.isBlank()) return Result(corrected, emptyList(), emptyList(), bailedOut = false)
        // A blank correction is never accepted; the original comes back and the result is marked
        // as bailed out.
        if (corrected.isBlank()) return Result(original, emptyList(), emptyList(), bailedOut = true)

        val oTokens = tokenize(original)
        val cTokens = tokenize(corrected)
        if (oTokens.isEmpty() || cTokens.isEmpty()) {
            return Result(corrected, emptyList(), emptyList(), bailedOut = false)
        }

        // Blank entries are dropped before normalising. An empty vocabolarioAutorita gives an
        // empty set; only null falls back to vocabNorms.
        val vocabNorms = vocabulary.filter { it.isNotBlank() }.map { normalizeToken(it) }.toSet()
        val allowedNorms = allowed.filter { it.isNotBlank() }.map { normalizeToken(it) }.toSet()
        val autoritaNorms = vocabolarioAutorita
            ?.filter { it.isNotBlank() }?.map { normalizeToken(it) }?.toSet() ?: vocabNorms
        // The diff runs on normal forms, so words that differ only in case, accents, punctuation
        // or edge apostrophes land in EQUAL spans, and the model's spelling is kept without any
        // check.
        val opcodeList = opcodes(oTokens.map { it.norm }, cTokens.map { it.norm })

        val out = mutableListOf<Token>()
        val rejected = mutableListOf<Pair<String, String>>()
        val accepted = mutableListOf<Pair<String, String>>()
        var toccati = 0
        for (op in opcodeList) {
            // Spans are half-open: original words i1 until i2, corrected words j1 until j2.
            val (_, i1, i2, j1, j2) = op
            if (op.tag == Tag.EQUAL) {
                for (k in j1 until j2) out.add(cTokens[k])
                continue
            }
            val oSpan = oTokens.subList(i1, i2).joinToString(" ") { it.raw }
            val cSpan = cTokens.subList(j1, j2).joinToString(" ") { it.raw }
            when (op.tag) {
                Tag.REPLACE -> {
                    // Each whole span is normalised as one string, and spaces are stripped, so "a
                    // posto" against "aposto" compares equal and is accepted as a re-split.
                    if (acceptable(oSpan, cSpan, vocabNorms, allowedNorms, autoritaNorms) ||
                        replaceECorrezionePiuCancellazione(
                            oTokens, i1, i2, cSpan, vocabNorms, allowedNorms,
                            pulizia, ripensamenti, autoritaNorms,
                        )
                    ) {
                        accepted.add(oSpan to cSpan)
                        repeat(j2 - j1) { out.add(cTokens[j1 + it]) } // parola corretta, [sep] del modello
                    } else {
                        rejected.add(oSpan to cSpan)
                        // si tiene l'originale, più la punteggiatura isolata proposta dal modello
                        for (k in i1 until i2) out.add(oTokens[k])
                        // On rejection the model's punctuation-only tokens still go through, so
                        // its commas and stops survive next to the original words.
                        for (k in j1 until j2) if (cTokens[k].norm.isEmpty()) out.add(cTokens[k])
                    }
                    // The longer side is counted, and rejected replacements count too, so refused
                    // edits also push towards the bail-out.
                    toccati += maxOf(i2 - i1, j2 - j1)
                }
                Tag.DELETE -> {
                    val removedWords = oTokens.subList(i1, i2).count { it.norm.isNotEmpty() }
                    // Deleting only punctuation is dropped silently: it is not recorded and does
                    // not count towards toccati.
                    if (removedWords <= 0) continue
                    if (cancellazioneAutorizzata(oTokens, i1, i2, pulizia, ripensamenti)) {
                        accepted.add(oSpan to "")
                    } else {
                        rejected.add(oSpan to "")
                        for (k in i1 until i2) out.add(oTokens[k]) // parole trattenute
                    }
                    toccati += (i2 - i1)
                }
                // Insertions are always accepted; they only weigh on the touched ratio.
                Tag.INSERT -> {
                    for (k in j1 until j2) out.add(cTokens[k])
                    accepted.add("" to cSpan)
                    toccati += (j2 - j1)
                }
                Tag.EQUAL -> {}
            }
        }

        // Texts under 6 tokens, punctuation tokens included, never bail out. With 10 tokens,
        // toccati = 6 gives 0.6 > 0.5 and the original is returned, while 5 gives exactly 0.5
        // and passes. Insertions can push toccati above the token count.
        if (oTokens.size >= MIN_TOKENS_FOR_MACRO_GUARD &&
            toccati.toDouble() / oTokens.size > MAX_TOUCHED_RATIO) {
            // Toccata oltre metà del testo: si restituisce l'originale.
            return Result(original, rejected, accepted, bailedOut = true)
        }
        return Result(ricomponi(sistemaGiunture(out, oTokens)), rejected, accepted, bailedOut = false)
    }

    // ─── costanti di verifica ─────────────────────────────────────────────────

    private val INTERCALARI = setOf(
        "ehm", "ehmm", "eh", "ah", "oh", "uhm", "uh", "mmh", "mmm", "hmm",
        "boh", "mah", "beh", "be", "cioe", "tipo", "insomma", "praticamente",
        "diciamo", "ecco", "allora",
    )

    /**
     * Parole che si ripetono per enfasi ("piano piano"): il loro raddoppio non
     * va cancellato.
     */
    private val RADDOPPI_ENFATICI = setOf(
        "piano", "pian", "quasi", "via", "appena", "presto", "adagio",
        "forte", "subito", "molto", "tanto", "poco", "bene", "male",
        "si", "no", "mai", "ora", "adesso", "ancora", "avanti", "dentro",
        "fuori", "giu", "su", "prima", "dopo", "sempre", "cosi",
    )

    /**
     * Marcatori con cui chi parla corregge quanto ha appena detto.
     */
    private val MARCATORI_RIPENSAMENTO = listOf(
        listOf("anzi"), listOf("scusa"), listOf("scusate"), listOf("correggo"),
        listOf("pardon"), listOf("meglio"), listOf("piuttosto"),
        listOf("cioe", "no"), listOf("no", "scusa"),
        listOf("no", "aspetta"), listOf("aspetta", "no"),
        listOf("volevo", "dire"), listOf("anzi", "no"),
    )

    /**
     * The word sets above are matched against Token.norm, so their entries must already be
     * lowercase and without accents ("cioe", "giu", "cosi").
     */
    private const val MAX_TOKEN_RIPENSAMENTO = 8
    private const val MAX_CODA_FUNZIONALE = 2

    /**
     * Parole funzionali che possono seguire il marcatore di ripensamento in coda
     * allo span cancellato.
     */
    private val CODA_FUNZIONALE = setOf(
        "a", "di", "da", "in", "con", "su", "per", "tra", "fra",
        "al", "allo", "alla", "ai", "agli", "alle",
        "del", "dello", "della", "dei", "degli", "delle",
        "dal", "dallo", "dalla", "dai", "dagli", "dalle",
        "nel", "nello", "nella", "nei", "negli", "nelle",
        "sul", "sullo", "sulla", "sui", "sugli", "sulle",
        "col", "coi",
        "il", "lo", "la", "i", "gli", "le", "un", "uno", "una",
    )

    /**
     * This applies when the proposal comes from the authority vocabulary; other proposals use
     * 0.34. soglia can lower either to SHORT_TOKEN_THRESHOLD.
     */
    private const val SOGLIA_VOCABOLARIO = 0.6

    private const val MAX_TOUCHED_RATIO = 0.5
    private const val MIN_TOKENS_FOR_MACRO_GUARD = 6
    private const val SHORT_TOKEN_LEN = 4

    /**
     * Soglia massima per le forme corte (fino a [SHORT_TOKEN_LEN] caratteri normalizzati).
     */
    private const val SHORT_TOKEN_THRESHOLD = 0.2

    /**
     * Forma canonica di un token: senza punteggiatura, senza apostrofi ai bordi,
     * senza diacritici e in minuscolo.
     */
    fun normalizeToken(tok: String): String {
        // Punctuation goes first, then edge apostrophes, so "«po'»" becomes "po'" and then "po",
        // while the inner apostrophe in "dell'acqua" stays. Only the ASCII apostrophe is kept; a
        // typographic ’ is removed like other punctuation.
        val t = tok.replace(PUNCT_RE, "").replace(APICI_BORDO, "")
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return stripAccents(t).lowercase(Locale.ROOT)
    }

    private val SEGNI = Regex("\\p{Mn}")
    private val PUNCT_RE = Regex("[^\\p{L}\\p{N}_']+")

    // Apostrofi all'inizio o alla fine della parola.
    private val APICI_BORDO = Regex("^'+|'+\$")
    private fun stripAccents(s: String): String =
        SEGNI.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")

    /**
     * Token originale preservando il separatore che lo precede (spazi o newline):
     * così il testo ricomposto riusa la formattazione (a capo, rientri) dell'originale.
     */
    fun tokenize(text: String): List<Token> {
        val toks = mutableListOf<Token>()
        var last = 0
        // Each token takes the whitespace before it. "ciao\n  mondo " gives seps "" and "\n  ",
        // and the trailing space is dropped.
        for (m in Regex("\\S+").findAll(text)) {
            toks.add(Token(
                raw = m.value,
                norm = normalizeToken(m.value),
                sep = text.substring(last, m.range.first),
            ))
            last = m.range.last + 1
        }
        return toks
    }

    // ─── Sequence matching ────────────────────────────────────────────────────

    /** Blocchi di parole uguali [(i, j, len)] lungo una sottosequenza comune più lunga di A e B. */
    private fun matchingBlocks(a: List<String>, b: List<String>): List<Triple<Int, Int, Int>> {
        val n = a.size; val m = b.size
        // lens[i][j] is the length of the longest common subsequence of a[i..] and b[j..]. The
        // table takes (n+1)·(m+1) ints.
        val lens = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0)
            lens[i][j] = if (a[i] == b[j]) lens[i + 1][j + 1] + 1
            else maxOf(lens[i + 1][j], lens[i][j + 1])
        return mutableListOf<Triple<Int, Int, Int>>().also { blocks ->
            var i = 0; var j = 0; var len = 0; var start: Pair<Int, Int>? = null
            // Equal heads are always matched. On a tie the walk advances in a, so a deletion is
            // preferred over an insertion. A block ends at the first skip, so blocks never touch
            // and have size ≥ 1.
            while (i < n && j < m) when {
                a[i] == b[j] -> { if (start == null) start = i to j; len++; i++; j++ }
                lens[i + 1][j] >= lens[i][j + 1] -> { if (start != null) blocks.add(Triple(start.first, start.second, len)); start = null; len = 0; i++ }
                else -> { if (start != null) blocks.add(Triple(start.first, start.second, len)); start = null; len = 0; j++ }
            }
            if (start != null) blocks.add(Triple(start.first, start.second, len))
        }
    }

    enum class Tag { EQUAL, REPLACE, DELETE, INSERT }
    data class Opcode(val tag: Tag, val i1: Int, val i2: Int, val j1: Int, val j2: Int)

    /** Opcodes EQUAL/REPLACE/DELETE/INSERT di A→B, come difflib.get_opcodes. */
    internal fun opcodes(a: List<String>, b: List<String>): List<Opcode> {
        val ops = mutableListOf<Opcode>()
        var i = 0; var j = 0
        /**
         * Both sides non-empty gives REPLACE, one side gives DELETE or INSERT, and an empty gap
         * emits nothing.
         */
        fun gap(na: Int, nb: Int) {
            if (i < na && j < nb) ops.add(Opcode(Tag.REPLACE, i, na, j, nb))
            else if (i < na) ops.add(Opcode(Tag.DELETE, i, na, j, nb))
            else if (j < nb) ops.add(Opcode(Tag.INSERT, i, na, j, nb))
        }
        for ((ai, bj, size) in matchingBlocks(a, b)) {
            gap(ai, bj)
            ops.add(Opcode(Tag.EQUAL, ai, ai + size, bj, bj + size))
            i = ai + size; j = bj + size
        }
        /**
         * Closes the tail, so the opcodes cover both lists contiguously.
         */
        gap(a.size, b.size)
        return ops
    }

    /**
     * Soglia di distanza: [massima] se le due forme sono entrambe più lunghe di
     * [SHORT_TOKEN_LEN] o entrambe stopword, altrimenti al più [SHORT_TOKEN_THRESHOLD].
     */
    private fun soglia(original: String, proposed: String, massima: Double) =
        if ((normalizeToken(original).length > SHORT_TOKEN_LEN &&
                normalizeToken(proposed).length > SHORT_TOKEN_LEN) ||
            isStopword(original) && isStopword(proposed)) massima
        else minOf(massima, SHORT_TOKEN_THRESHOLD)

    private fun isStopword(tok: String) = normalizeToken(tok) in CorrectionGuard.ITALIAN_STOPWORDS

    private fun acceptable(
        original: String, proposed: String,
        vocabNorms: Set<String>, allowedNorms: Set<String>,
        autoritaNorms: Set<String>,
    ): Boolean {
        val n0 = normalizeToken(original)
        val n1 = normalizeToken(proposed)
        // Identical normal forms pass before the vocabulary check, so a vocabulary word may still
        // change its case or accents.
        if (n0 == n1) return true
        // The order matters here. A vocabulary word in the original is never replaced, not even by
        // an allowed word. A proposal from the authority vocabulary is judged by sound alone, and
        // neither allowed nor grammaticaChiusa can rescue it.
        return when {
            // parola del vocabolario nell'originale: non si tocca
            n0 in vocabNorms -> false
            // proposta dal vocabolario d'autorità: solo se foneticamente vicina
            n1 in autoritaNorms -> PhoneticIt.soundsAlike(
                original, proposed,
                soglia(original, proposed, SOGLIA_VOCABOLARIO),
            )
            n1 in allowedNorms -> true
            PhoneticIt.soundsAlike(original, proposed,
                soglia(original, proposed, 0.34)) -> true
            // Grammatica chiusa
            else -> ParadigmiIt.grammaticaChiusa(original, proposed) { a, b ->
                soglia(a, b, 0.34)
            }
        }
    }

    /**
     * Raddoppio accidentale di una stopword ("il il"): la parola cancellata è
     * uguale a una di quelle adiacenti.
     */
    private fun eRaddoppio(oTokens: List<Token>, i1: Int, i2: Int): Boolean {
        // Only a one-word deletion can be a doubling.
        if (i2 - i1 != 1) return false
        val tok = oTokens[i1].norm
        // Emphatic words are excluded first, so "si si" is kept even though "si" may be a
        // stopword.
        if (tok.isEmpty() || tok in RADDOPPI_ENFATICI || tok !in CorrectionGuard.ITALIAN_STOPWORDS) return false
        val adiacenti = mutableListOf<String>()
        if (i1 > 0) adiacenti.add(oTokens[i1 - 1].norm)
        // Neighbours come from the original, so in "il il cane" deleting either "il" qualifies.
        if (i2 < oTokens.size) adiacenti.add(oTokens[i2].norm)
        return tok in adiacenti
    }

    /**
     * Span cancellato che termina con un marcatore di ripensamento, seguito al più
     * da [MAX_CODA_FUNZIONALE] parole funzionali.
     */
    private fun eRipensamento(spanNorms: List<String>): Boolean {
        if (spanNorms.isEmpty()) return false
        // Spans longer than 8 words are never treated as second thoughts.
        if (spanNorms.size <= MAX_TOKEN_RIPENSAMENTO) {
            if (finisceConCerniera(spanNorms)) return true
            for (n in 1..MAX_CODA_FUNZIONALE) {
                // This keeps at least one word before the tail.
                if (n >= spanNorms.size) break
                if (spanNorms.subList(spanNorms.size - n, spanNorms.size)
                        .any { it !in CODA_FUNZIONALE }) break
                // ["a", "roma", "anzi", "a"] has the tail ["a"], and the prefix ends with "anzi",
                // so it counts as a second thought.
                if (finisceConCerniera(spanNorms.subList(0, spanNorms.size - n))) return true
            }
        }
        return false
    }

    private fun finisceConCerniera(spanNorms: List<String>): Boolean =
        MARCATORI_RIPENSAMENTO.any { mk ->
            spanNorms.size >= mk.size && mk.indices.all { spanNorms[spanNorms.size - mk.size + it] == mk[it] }
        }

    /**
     * Cancellazione ammessa: sola punteggiatura, un ripensamento (con [ripensamenti])
     * oppure, con [pulizia], soli intercalari o un raddoppio.
     */
    private fun cancellazioneAutorizzata(
        oTokens: List<Token>, i1: Int, i2: Int, pulizia: Boolean, ripensamenti: Boolean,
    ): Boolean {
        // Punctuation-only tokens are filtered out, so "anzi," still matches the marker.
        val spanNorms = oTokens.subList(i1, i2).map { it.norm }.filter { it.isNotEmpty() }
        if (spanNorms.isEmpty()) {
            return true // pura punteggiatura
        }
        // Second thoughts are checked before cleanup, and cleanup requires every word to be a
        // filler unless the span is a doubling.
        if (ripensamenti && eRipensamento(spanNorms)) return true
        if (pulizia) {
            if (spanNorms.all { it in INTERCALARI }) return true
            return eRaddoppio(oTokens, i1, i2)
        }
        return false
    }

    /**
     * Sostituzione che equivale alla correzione accettabile di una parte dello span
     * più la cancellazione autorizzata del resto.
     */
    private fun replaceECorrezionePiuCancellazione(
        oTokens: List<Token>, i1: Int, i2: Int, cSpan: String,
        vocabNorms: Set<String>, allowedNorms: Set<String>,
        pulizia: Boolean, ripensamenti: Boolean, autoritaNorms: Set<String>,
    ): Boolean {
        // Every split into two non-empty parts is tried, so single-word spans always return false.
        // When a split matches, the whole corrected span is emitted and the other part is dropped.
        for (split in (i1 + 1) until i2) {
            val oSpan = oTokens.subList(i1, split).joinToString(" ") { it.raw }
            val oSpan2 = oTokens.subList(split, i2).joinToString(" ") { it.raw }
            if (cancellazioneAutorizzata(oTokens, split, i2, pulizia, ripensamenti) &&
                acceptable(oSpan, cSpan, vocabNorms, allowedNorms, autoritaNorms)) return true
            if (cancellazioneAutorizzata(oTokens, i1, split, pulizia, ripensamenti) &&
                acceptable(oSpan2, cSpan, vocabNorms, allowedNorms, autoritaNorms)) return true
        }
        return false
    }

    private val FINE_PERIODO = listOf('.', '!', '?', ':', ';')

    /**
     * Dopo un segno di fine periodo rimette la maiuscola sulla parola seguente; se
     * la parola dopo ancora, sulla stessa riga, era minuscola nell'originale, le
     * toglie la maiuscola.
     */
    private fun sistemaGiunture(out: List<Token>, oTokens: List<Token>): List<Token> {
        if (out.size < 2) return out
        // parole che nell'originale comparivano in minuscolo
        val minuscole = oTokens
            .filter { it.norm.isNotEmpty() && it.raw.firstOrNull()?.isLowerCase() == true }
            .map { it.norm }.toSet()

        // giunture già presenti nell'originale: lì la maiuscola non si tocca
        val giunture = oTokens.zipWithNext { a, b -> a.raw to b.raw }.toSet()
        val cur = out.toMutableList()

        for (j in 1 until cur.size) {
            val prev = cur[j - 1]; val tok = cur[j]
            // A colon and a semicolon also count as period ends here, but only at a junction the
            // original did not have: "dott. rossi" left as it was keeps its lowercase.
            if (prev.raw.trimEnd().lastOrNull() in FINE_PERIODO && tok.norm.isNotEmpty() &&
                (prev.raw to tok.raw) !in giunture) {
                val primo = tok.raw.firstOrNull()
                if (primo != null && primo.isLowerCase() && tok.raw.length > 0) {
                    cur[j] = tok.copy(raw = tok.raw[0].uppercaseChar() + tok.raw.substring(1))
                    if (j + 1 < cur.size) {
                        val dopo = cur[j + 1]
                        // The lowercasing never crosses a line break.
                        if (!dopo.sep.contains('\n') && dopo.norm.isNotEmpty()) {
                            val d = dopo.raw.firstOrNull()
                            // minuscole is keyed by normal form, so one lowercase occurrence
                            // anywhere in the original is enough.
                            if (d != null && d.isUpperCase() && dopo.norm in minuscole) {
                                cur[j + 1] = dopo.copy(
                                    raw = dopo.raw[0].lowercaseChar() + dopo.raw.substring(1),
                                )
                            }
                        }
                    }
                }
            }
        }
        return cur
    }

    // ─── Ricomposizione ───────────────────────────────────────────────────────

    private fun ricomponi(out: List<Token>): String {
        val sb = StringBuilder()
        for ((k, tok) in out.withIndex()) {
            // senza separatore proprio, uno spazio solo tra due parole
            val sep = if (k == 0) ""
                      else if (tok.sep.isNotEmpty()) tok.sep
                      else if (tok.norm.isEmpty() || out[k - 1].norm.isEmpty()) ""
                      else " "
            sb.append(sep).append(tok.raw)
        }
        return sb.toString()
    }
}
