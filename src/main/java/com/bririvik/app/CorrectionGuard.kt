package com.bririvik.app

import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * CorrectionGuard — filtra le correzioni PRIMA che finiscano nel dizionario.
 *
 * Separa gli errori di grammatica dal vero vocabolario
 * (nomi propri, sigle, parole inventate → da imparare).
 * Niente NLP pesante: euristiche leggere + una stoplist italiana.
 */
object CorrectionGuard {

    // Punteggiatura agli estremi da ignorare nelle correzioni voce
    private const val PUNCT = ".,;:!?\"'`()[]{}…«»"

    /** Parole grammaticali italiane: se sono la parte "errata", non è vocabolario. */
    val ITALIAN_STOPWORDS: Set<String> = setOf(
        "il", "lo", "la", "i", "gli", "le", "un", "uno", "una",
        "di", "a", "da", "in", "con", "su", "per", "tra", "fra",
        "del", "dello", "della", "dei", "degli", "delle",
        "dal", "dallo", "dalla", "dai", "dagli", "dalle",
        "nel", "nello", "nella", "nei", "negli", "nelle",
        "sul", "sullo", "sulla", "sui", "sugli", "sulle",
        "al", "allo", "alla", "ai", "agli", "alle",
        "col", "coi",
        "e", "ed", "è", "o", "od", "ma", "se", "che", "come",
        "anche", "ne", "né", "quando", "mentre", "oppure",
        "quindi", "pero", "però", "cioe", "cioè", "ovvero",
        "dunque", "allora", "perche", "perché", "poi",
        "io", "tu", "lui", "lei", "noi", "voi", "loro",
        "mi", "ti", "si", "ci", "vi", "me", "te", "sé", "li",
        "chi", "cui", "quale", "quali", "questo", "questa",
        "questi", "queste", "quello", "quella", "quelli", "quelle", "cio", "ciò",
        "ho", "hai", "ha", "hanno", "abbiamo", "avete",
        "sono", "sei", "siamo", "siete", "era", "ero", "erano",
        "essere", "avere",
        "non", "piu", "più", "meno", "molto", "poco", "tanto",
        "cosi", "così", "qui", "qua", "lì", "là", "dove",
        "sempre", "mai", "gia", "già", "ancora", "ora", "adesso",
        "dopo", "prima", "bene", "male",
        "sì", "no", "ok",
    )

    // ── helper ────────────────────────────────────────────────────────────

    /** Toglie punteggiatura "a sacco" da inizio/fine, preservando quella interna. */
    private fun strip(s: String): String {
        // ' «Ciao!» ' becomes "Ciao", and "wi-fi." keeps its hyphen. An apostrophe at either end
        // is stripped too, so "l'" becomes "l".
        val t = s.trim()
        var start = 0
        var end = t.length
        while (start < end && t[start] in PUNCT) start++
        while (end > start && t[end - 1] in PUNCT) end--
        return t.substring(start, end).trim()
    }

    /** Rimuove gli accenti per confronti laschi (è→e, perché→perche). */
    private fun stripAccents(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{Mn}".toRegex(), "")

    // ── GRAMMATICA ────────────────────────────────────────────────────────
    fun isGrammarCorrection(wrong: String, correct: String): Boolean {
        val w = strip(wrong)
        val c = strip(correct)
        val wn = w.lowercase()
        val cn = c.lowercase()
        // Input made only of punctuation strips to empty and is never grammar.
        if (wn.isEmpty() || cn.isEmpty()) return false

        // Caso limite: identiche salvo le maiuscole (es. Italia vs italia): non e' grammatica.
        if (wn == cn && w != c) return false

        // Differenze di soli accenti o apostrofi.
        if (stripAccents(wn).replace("'", "") == stripAccents(cn).replace("'", "")) return true

        // Identical inputs never reach this line, because they already returned true at the accent
        // check. Double spaces leave empty tokens, which are not stopwords, so the test fails.
        // "della" against "di la" passes.
        val wordsW = wn.split(" ")
        val wordsC = cn.split(" ")
        if (wordsW.isNotEmpty() && wordsC.isNotEmpty() &&
            wordsW.all { it in ITALIAN_STOPWORDS } &&
            wordsC.all { it in ITALIAN_STOPWORDS }) return true

        // eFlessione receives the stripped text with its case, so a capitalised form such as
        // "Porta" is never a flection.
        if (eFlessione(w, c)) return true

        // Due forme dello stesso paradigma (vedi ParadigmiIt).
        if (ParadigmiIt.stessaFlessione(w, c)) return true

        return false
    }

    /**
     * Vera flessione di una stessa parola (euromoda→euromode, porta→porte, pane→pani).
     * Una singola parola, niente cifre, tutto minuscolo, stessa lunghezza (almeno 4)
     * e solo l'ultima lettera diversa.
     */
    private fun eFlessione(wrong: String, correct: String): Boolean {
        // Una forma di piu' parole ("os x", "wi fi") non e' una flessione.
        if (wrong.split(" ").size != 1 || correct.split(" ").size != 1) return false
        if ((wrong + correct).any { it.isDigit() }) return false
        if (wrong != wrong.lowercase() || correct != correct.lowercase()) return false
        val w = wrong.lowercase()
        val c = correct.lowercase()
        if (w.length != c.length || w.length < 4) return false
        // "porta" and "porte" have the same length and share "port", and their endings a and e are
        // both in DESINENZE.
        if (w.dropLast(1) != c.dropLast(1)) return false
        if (w.last() == c.last()) return false
        // La differenza DEVE essere fra due vocali finali (pane/pani).
        return w.last() in DESINENZE && c.last() in DESINENZE
    }

    /** Vocali finali che fanno da desinenza. */
    private val DESINENZE = setOf('a', 'e', 'i', 'o')

    // ── TAGLIO ────────────────────────────────────────────────────────────
    /**
     * Le parole del termine compaiono, contigue e nello stesso ordine, dentro una
     * variante piu' lunga ("gatto" → "il gatto nero").
     */
    fun eTaglioDiParole(termine: String, variante: String): Boolean {
        val tw = termine.split(" ").map { soloAlnum(it).lowercase() }.filter { it.isNotEmpty() }
        val tv = variante.split(" ").map { soloAlnum(it).lowercase() }.filter { it.isNotEmpty() }
        // The variant needs strictly more tokens, so equal sequences are never a cut.
        if (tw.isEmpty() || tv.size <= tw.size) return false
        val perdita = tv.size - tw.size
        // For "gatto" inside "il gatto nero", perdita is 2 and offsets 0 to 2 are tried; offset 1
        // matches.
        return (0..perdita).any { off -> tv.subList(off, off + tw.size) == tw }
    }

    /** Termine e variante differiscono solo per maiuscole/minuscole. */
    fun eSoloMaiuscole(termine: String, variante: String): Boolean {
        val t = termine.trim(); val v = variante.trim()
        // Identical strings are not a case-only difference.
        if (t.isEmpty() || t == v) return false
        return t.lowercase() == v.lowercase()
    }

    // ── PAROLA GRAMMATICALE ───────────────────────────────────────────────
    /** Una sola parola grammaticale (articolo, preposizione, ...), confrontata senza accenti. */
    fun eParolaGrammaticale(termine: String): Boolean {
        val t = termine.trim()
        if (t.isEmpty() || ' ' in t) return false
        // Un acronimo e' tutto maiuscolo ("IL"): NON e' l'articolo.
        if (t.length >= 2 && t == t.uppercase()) return false
        // Accents are removed before the lookup, so "Perché" matches "perche". A single capital
        // such as "E" is under the length-2 limit and counts as the conjunction.
        return stripAccents(t).lowercase() in ITALIAN_STOPWORDS
    }

    // ── INDIRIZZO ─────────────────────────────────────────────────────────
    /** Contiene simboli che non stanno in una parola (e-mail, URL, percorsi). */
    fun eUnIndirizzo(termine: String): Boolean {
        val t = termine.trim().lowercase()
        if (t.isEmpty()) return false
        // Only these three substrings count; a bare dot, as in a domain, is not enough.
        return SIMBOLI_NON_PAROLA.any { it in t }
    }

    /** Simboli che indicano un indirizzo e-mail, un URL o un percorso. */
    private val SIMBOLI_NON_PAROLA = listOf("@", "://", "\\")

    // ── RIPETIZIONE ───────────────────────────────────────────────────────
    /**
     * "gatto" → "gatto gatto": il riconoscimento vocale ha ripetuto la parola. Errore di
     * trascrizione, NON vocabolario.
     */
    fun eRipetizione(termine: String, variante: String): Boolean {
        // Solo lettere/cifre: "gatto," conta come "gatto".
        fun toks(s: String) = s.split(" ")
            .map { t -> soloAlnum(t).lowercase() }
            .filter { it.isNotEmpty() }
        val t = toks(termine)
        val v = toks(variante)
        if (t.isEmpty() || v.size <= t.size) return false

        // Comprimiamo le ripetizioni CONSECUTIVE della variante ("gatto gatto" → "gatto").
        // Se ne esce ESATTAMENTE la sequenza della sorgente, e' una ripetizione pura.
        val compressa = mutableListOf<String>()
        for (tok in v) {
            if (compressa.isEmpty() || compressa.last() != tok) compressa += tok
        }
        // Only consecutive duplicates collapse. "gatto gatto nero" becomes "gatto nero", while
        // "gatto nero gatto" stays as it is. A source with its own consecutive repeat therefore
        // never matches.
        return compressa == t
    }

    // ── VOCABOLARIO ───────────────────────────────────────────────────────
    fun isStrongVocabularyTerm(term: String): Boolean {
        val t = strip(term)
        if (t.none { it.isLetterOrDigit() }) return false
        // A strong term is all capitals of two or more letters ("IMB"), contains any digit, or has
        // a capital after the first character ("eBook"). "Roma" or a single "A" are not strong.
        if (t.length >= 2 && t.all { it.isLetter() } && t == t.uppercase()) return true
        if (t.any { it.isDigit() }) return true
        return t.drop(1).any { it.isUpperCase() }
    }

    fun looksLikeVocabulary(wrong: String, correct: String): Boolean {
        if (isGrammarCorrection(wrong, correct)) return false
        val c = strip(correct)
        if (!c.any { it.isLetterOrDigit() }) return false
        val words = c.lowercase().split(" ")
        // Una singola parola-stopword non vale da vocabolario (sarebbe rumore).
        if (words.size == 1 && words[0] in ITALIAN_STOPWORDS) return false
        return true
    }

    // ── ASR-GUARD: sembra un errore della dettatura? ──────────────────────
    /**
     * Valuta se [wrong] sembra un errore di trascrizione della dettatura rispetto a [correct].
     *
     * Segnali: stesse lettere con spazi o punteggiatura diversi, cifra nella parola ("sony7"),
     * sigla in maiuscolo, maiuscola interna, un solo refuso in parole di almeno 7 lettere,
     * nome proprio storpiato. Una frase di piu' parole conta solo se ha lo stesso numero di
     * parole della correzione e ogni parola e' un artefatto.
     *
     * @return (e' un artefatto, motivo breve)
     */
    fun sembraArtefattoAsr(wrong: String, correct: String): Pair<Boolean, String> {
        val w = strip(wrong)
        val c = strip(correct)
        if (w.isEmpty() || c.isEmpty()) return false to ""

        // Stesse lettere e cifre, ma spazi o punteggiatura diversi.
        if (soloAlnum(w).lowercase() == soloAlnum(c).lowercase() && w.lowercase() != c.lowercase())
            return true to "concatenazione (stesse lettere)"

        // Frase di piu' parole: serve lo stesso numero di parole della correzione.
        val msW = w.split(" ").filter { it.isNotEmpty() }
        val msC = c.split(" ").filter { it.isNotEmpty() }
        // Only the source decides this branch. A single-word source with a multi-word correction
        // goes on to the single-word checks below.
        if (msW.size > 1) {
            if (msW.size != msC.size) return false to "frase di piu' parole, non un refuso"
            // Stesso numero di parole: deve essere un artefatto OGNI parola.
            if (msW.indices.all { sembraArtefattoAsr(msW[it], msC[it]).first })
                return true to "ogni parola e' un refuso"
            // The all() check above failed, so first{} always finds a word. Each word is evaluated
            // a second time here.
            return false to "la parola '${msW[msW.indices.first { !sembraArtefattoAsr(msW[it], msC[it]).first }]}' non e' un artefatto"
        }

        // Da qui in poi la "sorgente" e' sempre una sola parola.
        if (w.any { it.isDigit() }) return true to "contiene una cifra"
        if (eSigla(w)) return true to "sigla maiuscola"
        if (haMaiuscolaInterna(w)) return true to "maiuscola interna (camelCase)"
        // Da 7 lettere in su la coincidenza casuale e' improbabile.
        if (w.length >= 7 && c.length >= 7) {
            // takeIf drops an edit at position 0, so a differing first letter alone never counts
            // as a typo.
            editSingolo(w.lowercase(), c.lowercase())
                ?.takeIf { it >= 1 }
                ?.let { return true to "refuso interno alla posizione $it" }
        }
        // "Franco" and "Franca" are under 7 letters, so the typo check skips them, but here they
        // share the prefix "franc" of length 5.
        if (eNomeProprioStorpiato(w, c)) return true to "nome proprio storpiato (prefisso in comune)"
        return false to ""
    }

    private fun eSigla(token: String): Boolean {
        val t = soloAlnum(token)
        // "U.S.B." reduces to "USB" and counts. Any digit has already returned above, so in
        // practice this fires only on letters.
        return t.length >= 3 && t == t.uppercase() && t.any { it.isLetter() }
    }

    private fun haMaiuscolaInterna(token: String): Boolean =
        token.drop(1).any { it.isUpperCase() } && token.any { it.isLowerCase() }

    /** Solo lettere e cifre. */
    private fun soloAlnum(s: String): String = s.filter { it.isLetterOrDigit() }

    /**
     * Posizione (da 0) dell'unica modifica fra `a` e `b` (inserimento, cancellazione o
     * cambio di un solo carattere), oppure null se sono uguali o differiscono di piu'.
     */
    private fun editSingolo(a: String, b: String): Int? {
        if (abs(a.length - b.length) > 1 || a == b) return null
        val minLen = min(a.length, b.length)
        var head = 0
        while (head < minLen && a[head] == b[head]) head++
        var tail = 0
        // The bound minLen - head keeps the matched tail from overlapping the matched head, so
        // diffA and diffB never go negative. For "casa" and "cassa" head is 3 and tail stops at 1,
        // giving diffs 0 and 1 and a result of 3.
        while (tail < minLen - head && a[a.length - 1 - tail] == b[b.length - 1 - tail]) tail++
        val diffA = a.length - head - tail
        val diffB = b.length - head - tail
        // For "telefono" and "telefomo" head is 6 and tail is 1, so both diffs are 1 and the edit
        // sits at position 6.
        return if (max(diffA, diffB) <= 1) head else null
    }

    /** Lunghezza del prefisso comune. */
    private fun prefissoComune(a: String, b: String): Int {
        var i = 0
        while (i < min(a.length, b.length) && a[i] == b[i]) i++
        return i
    }

    /**
     * Due nomi propri (iniziale maiuscola, almeno 5 lettere) con le prime 5 lettere in
     * comune, senza che uno sia il prefisso dell'altro.
     */
    private fun eNomeProprioStorpiato(w: String, c: String): Boolean =
        w.isNotEmpty() && c.isNotEmpty() && w[0].isUpperCase() && c[0].isUpperCase() &&
            w.length >= 5 && c.length >= 5 && !w.lowercase().startsWith(c.lowercase()) &&
            !c.lowercase().startsWith(w.lowercase()) && prefissoComune(w.lowercase(), c.lowercase()) >= 5

    // ── VARIANTE ROVESCIATA ───────────────────────────────────────────────
    /**
     * Vero quando [variante] sembra la grafia BUONA e [termine] una sua storpiatura:
     * la variante e' una sola parola, piu' lunga, che contiene le lettere del termine
     * nello stesso ordine; se il termine ha maiuscole interne, deve averne anche la variante.
     */
    fun varianteRovesciata(termine: String?, variante: String?): Pair<Boolean, String> {
        // A null termine or variante counts as empty and gives false.
        val t = termine.orEmpty().trim()
        val v = variante.orEmpty().trim()
        if (t.isEmpty() || v.isEmpty()) return false to ""
        if (v.any { it.isWhitespace() || it == '-' }) return false to ""  // niente composti
        if (v.length <= t.length) return false to ""                      // deve essere piu' lunga
        // t deve essere una sottosequenza di v: tolti solo caratteri.
        val tn = t.lowercase()
        val vn = v.lowercase()
        var i = 0
        // This is a greedy match: each character of tn is taken at its first later occurrence in
        // vn, which suffices for a subsequence test. "fotgrafia" is found inside "fotografia".
        for (ch in vn) if (i < tn.length && tn[i] == ch) i++
        if (i < tn.length) return false to ""
        // Se il termine ha maiuscole interne, anche la variante deve averne.
        if (t.drop(1).any { it.isUpperCase() }) {
            if (!v.drop(1).any { it.isUpperCase() }) return false to ""
        }
        return true to "'$v' sembra la grafia buona e '$t' la sua storpiatura"
    }

    // ── CORREZIONE RISCHIOSA ──────────────────────────────────────────────
    /**
     * Filtra le correzioni rischiose prima che finiscano nel dizionario: parole troppo
     * corte o comuni, espansioni, differenze di sole maiuscole, termini del vocabolario
     * dell'utente, catene con regole esistenti, sorgenti che non sembrano errori dell'ASR.
     * @param terminiUtente  i tuoi termini: se la sorgente è uno di essi, la correzione è rischiosa.
     * @param regoleEsistenti le regole gia' presenti (sorgente → destinazione).
     * @return Pair(vero se è rischiosa → da scartare, motivo leggibile)
     */
    fun isRiskyCorrection(
        wrong: String,
        correct: String,
        terminiUtente: Collection<String>? = null,
        regoleEsistenti: Map<String, String>? = null
    ): Pair<Boolean, String> {
        // w is the lowercased form used for comparisons. w1 keeps the case for isAcronym and for
        // the messages.
        val w = strip(wrong).lowercase()
        val w1 = strip(wrong)
        val c = strip(correct)
        if (!w.any { it.isLetterOrDigit() }) return true to "vuoto/senza lettere"
        if (c.isEmpty()) return true to "correzione vuota"

        val wordsW = w.split(" ").filter { it.isNotEmpty() }
        val wordsW1 = w1.split(" ").filter { it.isNotEmpty() }
        val wordsC = c.split(" ").filter { it.isNotEmpty() }
        if (wordsW.isEmpty() || wordsW1.isEmpty()) return true to "vuoto/senza lettere"

        // isAcronym reads the original case, so "EF" or "A4" pass this length check while "ef" is
        // rejected.
        if (wordsW.size == 1 && wordsW[0].length <= 3 && !isAcronym(wordsW1[0])) return true to "parola troppo corta"
        if (wordsW.size == 1) {
            // An all-caps source such as "IL" passes the length check but is still rejected here,
            // because w is lowercased.
            if (wordsW[0] in ITALIAN_STOPWORDS) return true to "parola comune"
        } else if (wordsW.any { it in ITALIAN_STOPWORDS }) {
            return true to "frase con parola comune"
        }
        // An example is two words becoming five. A single word becoming three or more is caught by
        // the next check.
        if (wordsC.size >= wordsW.size + 3) return true to "espansione arbitraria"
        if (wordsW.size == 1 && wordsC.size >= 3) return true to "una parola -> frase"
        if (w == c.lowercase()) return true to "differenza di sole maiuscole (la sostituzione e' case-insensitive)"

        // Contraddizione diretta col tuo vocabolario.
        if (terminiUtente != null) {
            val termini = terminiUtente.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
            if (w in termini)
                return true to "'$w1' e' un termine del tuo vocabolario"
        }

        // Catene pericolose a doppia direzione.
        if (regoleEsistenti != null) {
            val sorgenti = regoleEsistenti.mapKeys { it.key.trim().lowercase() }
            val destinazioni = regoleEsistenti.values.map { it.trim().lowercase() }.toSet()
            val cn = c.lowercase()
            // Accepting wrong → correct would feed correct into an existing rule and chain two
            // replacements.
            if (cn in sorgenti)
                return true to "catena: '$c' e' gia' sorgente di una regola verso '${sorgenti[cn]}'"
            // w is already produced by another rule, so this rule would rewrite that rule's
            // output.
            if (w in destinazioni)
                return true to "catena: '$w1' e' gia' il risultato di un'altra regola"
        }

        // A correction that passed every filter is still rejected unless it looks like a dictation
        // artefact. The artefact check's reason, if any, is appended.
        val a = sembraArtefattoAsr(w1, c)
        return if (!a.first) true to
            "'$w1' non sembra un errore dell'ASR ma una parola" +
                (if (a.second.isNotEmpty()) " (${a.second})" else "")
        else false to ""
    }

    // ── COPPIE DI SOSTITUZIONE ────────────────────────────────────────────
    /**
     * Allinea due sequenze di parole (sottosequenza comune piu' lunga) e restituisce i tratti
     * diversi come coppie (da sostituire, sostituto), solo se entrambi i lati non sono vuoti.
     */
    fun replacePairs(a: List<String>, b: List<String>): List<Pair<String, String>> {
        // For "il gato nero" and "il gatto nero" the result is the single pair ("gato", "gatto").
        // Memory and time grow as n times m.
        val n = a.size
        val m = b.size
        val lcs = Array(n + 1) { IntArray(m + 1) }
        // The table is filled from the end, so lcs[i][j] is the longest common subsequence of a
        // from i and b from j. Row n and column m stay 0 as the base case.
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else max(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
        val out = mutableListOf<Pair<String, String>>()
        var bufA = mutableListOf<String>()
        var bufB = mutableListOf<String>()
        fun flush() {
            // A stretch present on only one side, a pure insertion or deletion, yields no pair and
            // is dropped.
            if (bufA.isNotEmpty() && bufB.isNotEmpty()) out += bufA.joinToString(" ") to bufB.joinToString(" ")
            bufA = mutableListOf()
            bufB = mutableListOf()
        }
        var i = 0
        var j = 0
        while (i < n && j < m) {
            if (a[i] == b[j]) {
                flush()
                i++
                j++
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                bufA += a[i]
                i++
            } else {
                bufB += b[j]
                j++
            }
        }
        while (i < n) { bufA += a[i]; i++ }
        while (j < m) { bufB += b[j]; j++ }
        flush()
        return out
    }

    /** True se il token sembra un acronimo/etichetta (es. "EF", "IMB", un codice). */
    private fun isAcronym(token: String): Boolean =
        (token.length >= 2 && token.all { it.isLetter() } && token == token.uppercase()) ||
            token.any { it.isDigit() }
}
