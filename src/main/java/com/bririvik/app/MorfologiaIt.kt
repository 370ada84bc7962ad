package com.bririvik.app

import java.text.Normalizer

/**
 * Morfologia italiana euristica: normalizzazione, radici per desinenza e
 * riconoscimento dei numerali.
 */
object MorfologiaIt {

    /**
     * After NFD, accents become separate nonspacing marks that are removed here, so "perché"
     * normalizes to "perche".
     */
    private val SEGNI = Regex("\\p{Mn}")
    private val NUMERALI = setOf(
        // cardinali
        "zero", "uno", "una", "due", "tre", "quattro", "cinque", "sei", "sette", "otto",
        "nove", "dieci", "undici", "dodici", "tredici", "quattordici", "quindici",
        "sedici", "diciassette", "diciotto", "diciannove", "venti", "trenta", "quaranta",
        "cinquanta", "sessanta", "settanta", "ottanta", "novanta", "cento", "mille",
        "mila", "milione", "milioni", "miliardo", "miliardi",
        // ordinali maschile/femminile
        "primo", "prima", "secondo", "seconda", "terzo", "terza",
    )

    const val MIN_RADICE = 4

    // Desinenze in minuscolo senza accenti, dalle più lunghe.
    private val DESINENZE: List<String> = listOf(
        "are", "ere", "ire", "arsi", "ersi", "irsi",
        "ato", "ata", "ati", "ate", "uto", "uta", "uti", "ute", "ito", "ita", "iti", "ite",
        "ando", "endo", "iamo", "ete", "ono", "ano",
        "ava", "avi", "avo", "avamo", "avate", "avano",
        "eva", "evi", "evo", "evamo", "evate", "evano",
        "iva", "ivi", "ivo", "ivamo", "ivate", "ivano",
        "ero", "erai", "era", "eremo", "erete", "eranno",
        "iro", "irai", "ira", "iremo", "irete", "iranno",
        "erei", "eresti", "erebbe", "eremmo", "ereste", "erebbero",
        "assi", "asse", "assimo", "aste", "assero",
        "essi", "esse", "essimo", "este", "essero",
        "issi", "isse", "issimo", "iste", "issero",
        "ino", "ina", "ini", "ine", "iate", "iano",
        "etto", "etta", "etti", "ette", "ello", "ella", "elli", "elle",
        "one", "oni", "ona",
        "issimo", "issima", "issimi", "issime",
        "o", "a", "i", "e",
        "ing", "ings",
    ).distinct().sortedByDescending { it.length }

    fun norm(parola: String?): String {
        if (parola.isNullOrEmpty()) return ""
        val piano = SEGNI.replace(
            Normalizer.normalize(parola.lowercase(), Normalizer.Form.NFD),
            "",
        )
        // Apostrophes, spaces and other symbols are dropped too: "l'uomo" becomes "luomo".
        return piano.filter { it.isLetterOrDigit() }
    }

    /** Radice euristica, o null se la parola sta sotto la soglia sicura. */
    fun radice(parola: String?): String? {
        val w = norm(parola)
        if (w.isEmpty()) return null
        // Suffixes are tried longest first and only the first match is used, so "parlavano" takes
        // "avano" and yields "parl".
        for (suffisso in DESINENZE) {
            // strettamente più lungo del suffisso: serve almeno un gruppo davanti
            if (w.length > suffisso.length && w.endsWith(suffisso)) {
                val gruppo = w.substring(0, w.length - suffisso.length)
                // A short stem does not lead to trying a shorter suffix: "cane" matches "e", the
                // stem "can" is under 4, so "cane" itself is returned.
                return if (gruppo.length >= MIN_RADICE) gruppo
                else if (w.length >= MIN_RADICE) w // gruppo corto: resta la parola intera
                else null
            }
        }
        // When no suffix matches, words under four characters, such as "blu", give null.
        return if (w.length >= MIN_RADICE) w else null
    }

    /** Vero se la parola normalizzata è fatta di sole cifre o è un numerale scritto. */
    fun eNumerale(parola: String?): Boolean {
        val w = norm(parola)
        // Compound numerals such as "ventuno" are not in the set and give false.
        return w.isNotEmpty() && (w.all { it.isDigit() } || w in NUMERALI)
    }

    /** Vero se entrambe le parole sono numerali, con forme normalizzate diverse. */
    fun numeriDiversi(a: String?, b: String?): Boolean {
        val t = norm(a)
        val d = norm(b)
        // Case or accent variants of one numeral give false, as with "Tre" against "tre"; "3"
        // against "tre" gives true.
        return t.isNotEmpty() && d.isNotEmpty() && t != d && eNumerale(t) && eNumerale(d)
    }
}
