package com.bririvik.app

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Matching FONETICO in italiano.
 * Normalizza le stringhe in fonemi, poi ne misura la distanza normalizzata;
 * due stringhe si considerano simili solo DENTRO la soglia di tolleranza.
 */
object PhoneticIt {
    private const val VOCALI = "aeiou"
    private const val VOCALI_MOLLI = "ei"

    private val NON_FONETICO = Regex("[^a-z0-9\\s]")
    private val SPAZI = Regex("\\s+")
    private val SEGNI = Regex("\\p{Mn}")

    // Cache dei risultati di toPhonemes, svuotata quando raggiunge CACHE_MAX voci.
    private val cache = ConcurrentHashMap<String, String>()
    private const val CACHE_MAX = 4096

    private fun isVocale(ch: Char?): Boolean = ch != null && VOCALI.indexOf(ch) >= 0
    private fun isVocaleMolle(ch: Char?): Boolean = ch != null && VOCALI_MOLLI.indexOf(ch) >= 0

    // minuscolo -> rimuovi accenti -> rimuovi non fonetici -> collassa spazi
    private fun normalizza(text: String): String {
        val lower = text.lowercase()
        // rimuovi accenti: NFD scompone "à" in 'a' + diacritico combinante, poi li togliamo
        val noAccenti = Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace(SEGNI, "")
        val alfa = NON_FONETICO.replace(noAccenti, "")
        return SPAZI.replace(alfa, " ").trim()
    }

    // degemina: collassa i caratteri doppi consecutivi ("cappello"~"capello", "alle"~"ale")
    private fun degemina(s: String): String {
        if (s.isEmpty()) return s
        val b = StringBuilder().append(s[0])
        for (i in 1 until s.length) {
            val c = s[i]
            // The space is excluded so doubled letters only collapse within a word.
            if (c != b.last() || c == ' ') b.append(c)
        }
        return b.toString()
    }

    private fun phonemeAt(s: String, length: Int, j: Int): Char? =
        if (j >= 0 && j < length) s[j] else null

    /** Converte una stringa (nome di oggetto / trascritto) nella sua sequenza fonetica. */
    fun toPhonemes(text: String): String {
        // The key is the raw input, so "Ciao" and "ciao" are cached separately.
        cache[text]?.let { return it }

        val s = degemina(normalizza(text))
        val outList = mutableListOf<String>()
        val n = s.length
        var i = 0
        while (i < n) {
            val c = s[i]
            val next = phonemeAt(s, n, i + 1)
            val next2 = phonemeAt(s, n, i + 2)
            when (c) {
                // c: dura o dolce a seconda di cio' che segue
                'c' -> when {
                    next == 'h' -> { outList.add("k"); i++ } // ch -> suono duro
                    // The i is consumed with the c because it only softens: "ciao" gives tS a o.
                    next == 'i' && isVocale(next2) -> { outList.add("tS"); i++ } // ci + vocale -> ci- dolce
                    isVocaleMolle(next) -> outList.add("tS")                     // dolce
                    else -> outList.add("k")                                    // duro
                }
                'g' -> when {
                    next == 'h' -> { outList.add("g"); i++ }
                    next == 'n' -> { outList.add("N"); i++ }    // gn
                    // Only the l is consumed, so the i stays as a vowel: "figli" gives f i L i.
                    next == 'l' && next2 == 'i' -> { outList.add("L"); i++ } // gli
                    next == 'i' && isVocale(next2) -> { outList.add("dZ"); i++ } // gi + vocale -> gi- dolce
                    isVocaleMolle(next) -> outList.add("dZ")
                    else -> outList.add("g")
                }
                // 'h' muta: non genera alcun suono.
                'h' -> { }
                'q' -> outList.add("k")                  // q -> k
                'z' -> outList.add("ts")                 // z -> ts
                's' -> when {
                    // sc: sch -> s+k; sci+vocale, sce, sci -> S palatale; altrimenti s+k
                    next == 'c' -> when {
                        // i += 2 plus the final i++ consumes all of "sch".
                        next2 == 'h' -> { outList.add("s"); outList.add("k"); i += 2 }
                        // Here i += 2 plus the final i++ consumes s, c and i, so "sciarpa" gives S
                        // a r p a.
                        next2 == 'i' && isVocale(phonemeAt(s, n, i + 3)) -> { outList.add("S"); i += 2 }
                        // Only the c is skipped, so the soft vowel is still emitted: "scena" gives
                        // S e n a.
                        isVocaleMolle(next2) -> { outList.add("S"); i++ }
                        else -> { outList.add("s"); outList.add("k"); i++ }
                    }
                    next == 'h' -> { outList.add("S"); i++ } // sh -> S palatale
                    else -> outList.add("s")
                }
                'w' -> outList.add(if (isVocale(next)) "w" else "v") // w davanti a vocale resta semivocale, altrimenti v
                'u' -> outList.add(if (isVocale(next)) "w" else "u") // u davanti a vocale -> w semivocalica
                'x' -> outList.add("ks")                 // x -> ks
                'y' -> outList.add("i")                  // yogurt -> i-ogurt
                'j' -> outList.add("i")                  // j -> i
                ' ' -> outList.add(" ")
                else -> outList.add(c.toString())
            }
            // Every branch that consumes a second or third letter relies on this extra step.
            i++
        }

        // elimina fonemi consecutivi duplicati, ma mantieni gli spazi separatori
        val res = StringBuilder()
        var prev: String? = null
        for (tok in outList) {
            // This catches repeats created by mapping, which degemina cannot see: "acqua" yields a
            // k k w a and becomes "akwa".
            if (prev == tok && tok != " ") continue
            res.append(tok)
            prev = tok
        }
        val result = res.toString()
        // The check and the insert are not atomic, so concurrent callers can push the size a
        // little past CACHE_MAX.
        if (cache.size >= CACHE_MAX) cache.clear()
        cache[text] = result
        return result
    }

    // Distanza di Levenshtein tra due stringhe, calcolata riga per riga
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        // Only two rows are kept, so memory grows with b's length only.
        var prev = IntArray(b.length + 1) { it }
        for (r in 1..a.length) {
            val curr = IntArray(b.length + 1)
            curr[0] = r
            for (c in 1..b.length) {
                val cost = if (a[r - 1] == b[c - 1]) 0 else 1
                curr[c] = minOf(prev[c] + 1, curr[c - 1] + 1, prev[c - 1] + cost)
            }
            prev = curr
        }
        return prev[b.length]
    }

    /** Distanza normalizzata in [0,1] fra due stringhe convertite in fonemi. */
    fun phoneticDistance(a: String, b: String): Double {
        val pa = toPhonemes(a)
        val pb = toPhonemes(b)
        if (pa == pb) return 0.0
        val max = maxOf(pa.length, pb.length)
        // Here max is never zero, because equal strings returned earlier.
        if (pa.isEmpty() || pb.isEmpty()) return 1.0
        // For example, distance 1 over length 4 gives 0.25, which is within the default 0.34.
        return levenshtein(pa, pb).toDouble() / max
    }

    /** vero se la distanza fonetica fra le due stringhe non supera la soglia. */
    fun soundsAlike(a: String, b: String, threshold: Double = 0.34): Boolean =
        phoneticDistance(a, b) <= threshold
}
