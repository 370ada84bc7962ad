package com.bririvik.app

import java.text.Normalizer
import java.util.Locale

/**
 * Converte le quantità scritte a parole italiane in cifre, per la scrittura dettata.
 *
 * Riconosce sequenze di cifre dettate una per una, orari, date e quantità, anche seguite da valuta
 * o percento: "ho comprato un iphone quindicimila euro" diventa "ho comprato un iphone 15.000 €".
 */
object NumeriDettati {

    /** Numero minimo di cifre dettate una per una perché la sequenza venga scritta in cifre. */
    const val MIN_CIFRE_SEQUENZA = 3

    /**
     * Fino a questa soglia, senza valuta né percento, un numero si scrive senza il punto delle
     * migliaia ("105", "2024"); oltre, o accanto a valuta o percento, con il punto.
     */
    private const val SENZA_SEPARATORE_FINO_A = 9999L

    private val UNITA = mapOf(
        "zero" to 0, "uno" to 1, "due" to 2, "tre" to 3, "quattro" to 4,
        "cinque" to 5, "sei" to 6, "sette" to 7, "otto" to 8, "nove" to 9
    )
    private val DIECI = mapOf(
        "dieci" to 10, "undici" to 11, "dodici" to 12, "tredici" to 13, "quattordici" to 14,
        "quindici" to 15, "sedici" to 16, "diciassette" to 17, "diciotto" to 18, "diciannove" to 19
    )
    private val DECINE = mapOf(
        "venti" to 20, "trenta" to 30, "quaranta" to 40, "cinquanta" to 50, "sessanta" to 60,
        "settanta" to 70, "ottanta" to 80, "novanta" to 90
    )
    private val SCALE = mapOf(
        "cento" to 100L, "mila" to 1_000L, "mille" to 1_000L,
        "milione" to 1_000_000L, "milioni" to 1_000_000L,
        "miliardo" to 1_000_000_000L, "miliardi" to 1_000_000_000L
    )
    private val MESI = listOf(
        "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
        "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre"
    )

    // simbolo di valuta da accodare a una quantità convertita
    private val VALUTE = mapOf(
        "euro" to "€", "euri" to "€", "dollari" to "$", "dollaro" to "$", "sterline" to "£", "sterlina" to "£"
    )

    // un articolo davanti a milione/miliardo vale uno: "un milione" → 1.000.000
    private val ARTICOLI = setOf("un", "uno", "una", "un'")

    // finto numero: "ci sei", "tu sei", "sei sicuro"
    private val PRIMA_DI_SEI_VERBO =
        setOf("ci", "tu", "non", "mi", "ti", "vi", "se", "che", "come", "gia", "quando", "dove", "perche", "ma", "e", "o", "quanto", "sempre", "oppure", "pero", "eppure", "anche")
    private val DOPO_SEI_VERBO =
        setOf("sicuro", "sicura", "sicuri", "sicure", "stato", "stata", "stati", "state", "arrivato", "arrivata", "arrivati", "arrivate", "bravo", "brava", "bravi", "brave", "il", "lo", "la", "un", "uno", "una", "tu")

    // i modi di dire con un numero dentro vanno lasciati stare ("quattro e quattr'otto")
    private val IDIOMI = listOf(
        "due chiacchiere", "due passi", "due parole", "due righe", "due minuti",
        "quattro passi", "quattro chiacchiere", "quattro salti", "quattro e quattr'otto", "quattro e quattrotto",
        "tre volte tanto", "mille grazie", "mille scuse", "due piedi", "sette bellezze", "quattro gatti"
    )

    // toglie accenti e maiuscole, lasciando la stessa lunghezza per il testo comune
    private fun senzaAccenti(s: String) =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").lowercase()

    // i numeri da 0 a 99 in lettere
    private fun sottoCento(n: Int): List<String> {
        if (n < 10) return UNITA.filter { it.value == n }.keys.toList()
        if (n < 20) return DIECI.filter { it.value == n }.keys.toList()
        // The tens word for 47 is the one worth 40, "quaranta".
        val decina = DECINE.entries.first { it.value == n / 10 * 10 }.key
        val unita = n % 10
        if (unita == 0) return listOf(decina)
        val finale = UNITA.entries.first { it.value == unita }.key
        // la decina perde la vocale finale davanti a uno e otto
        return if (unita == 1 || unita == 8) listOf(decina.dropLast(1) + finale) else listOf(decina + finale)
    }

    private fun sottoMille(n: Int): List<String> {
        val centinaia = n / 100
        val resto = n % 100
        if (centinaia == 0) return sottoCento(n)
        // One hundred is written "cento", not "unocento"; 300 is "trecento".
        val prefissi = if (centinaia == 1) listOf("") else sottoCento(centinaia)
        return prefissi.flatMap { p ->
            if (resto == 0) listOf(p + "cento")
            else sottoCento(resto).flatMap { r ->
                val base = p + "cento" + r                          // "centoventi"
                // davanti a vocale la "o" può cadere: "centottanta" accanto a "centoottanta"
                if (r[0] in "aeiou") listOf(base, p + "cent" + r) else listOf(base)
            }
        }
    }

    // tutte le grafie dei numeri da 0 a 999, più "mille"
    private val PAROLE: Map<String, Int> by lazy {
        buildMap { for (n in 0..999) for (p in sottoMille(n)) put(senzaAccenti(p), n); put("mille", 1_000) }
    }

    /**
     * Longest keys first, so the greedy split takes "ventiquattro" before "venti":
     * "duemilaventiquattro" splits into due, mila, ventiquattro, which gives 2 × 1000 + 24 = 2024.
     */
    private val CHIAVI: List<String> by lazy { (PAROLE.keys + SCALE.keys).distinct().sortedByDescending { it.length } }

    // scompone una parola nelle chiavi note, dalla più lunga; null se non ci riesce
    private fun spezza(token: String): List<String>? {
        val pezzi = mutableListOf<String>()
        var rest = senzaAccenti(token)
        while (rest.isNotEmpty()) {
            // Greedy with no backtracking; a remainder that starts with no key makes the whole
            // word not a number.
            val key = CHIAVI.firstOrNull { rest.startsWith(it) } ?: return null
            pezzi.add(key)
            rest = rest.substring(key.length)
        }
        return pezzi.ifEmpty { null }
    }

    private fun valore(pezzi: List<String>): Long? {
        var totale = 0L; var corrente = 0L; var usato = false
        for (p in pezzi) {
            val scala = SCALE[p]
            if (scala != null) {
                // "cento" multiplies what precedes it: "duecento" gives 2 × 100. Alone, "cento"
                // counts as 1 × 100.
                if (scala == 100L) { if (corrente == 0L) corrente = 1; corrente *= 100 }
                else { if (corrente == 0L) corrente = 1; totale += corrente * scala; corrente = 0 }
            } else {
                val n = PAROLE[p] ?: return null
                if (n == 1_000) { totale += 1_000; corrente = 0 } else corrente += n
            }
            usato = true
        }
        return if (usato) totale + corrente else null
    }

    // converte un numero scritto a parole; null se una parola non è un numero
    fun parolaInNumero(parole: String): Long? {
        val pezzi = mutableListOf<String>()
        for (token in parole.trim().split("\\s+".toRegex())) {
            // A blank input splits into one empty token and gives null.
            if (token.isEmpty()) return null
            pezzi.addAll(spezza(token) ?: return null)
        }
        return if (pezzi.isNotEmpty()) valore(pezzi) else null
    }

    // 15000 / 1723,40 -> 15.000 / 1.723,40 (punto delle migliaia, virgola dei decimali)
    fun formattaQuantita(intero: Long, decimali: String? = null): String {
        val cifre = intero.toString()
        val sb = StringBuilder()
        for (i in cifre.indices) {
            // A dot goes before every group of three digits counted from the right: 15000 gives
            // "15.000".
            if (i > 0 && (cifre.length - i) % 3 == 0) sb.append('.')
            sb.append(cifre[i])
        }
        return if (decimali != null) "$sb,$decimali" else sb.toString()
    }

    // con i decimali sempre con il punto delle migliaia
    private fun numeroScritto(v: Long, decimali: String?, haValuta: Boolean): String =
        when {
            decimali != null -> formattaQuantita(v, decimali)
            // fino alla soglia, senza valuta né percento, senza punto; altrimenti con il punto
            v <= SENZA_SEPARATORE_FINO_A && !haValuta -> v.toString()
            else -> formattaQuantita(v)
        }

    // il valore della cifra più bassa diversa da zero: 300 → 100, 20 → 10, 7 → 1
    private fun posto(n: Int): Int = if (n == 0 || n % 10 != 0) 1 else 10 * posto(n / 10)

    private fun idiomaA(norm: String, inizio: Int): Int = IDIOMI.firstOrNull { norm.startsWith(it, inizio) }?.length ?: 0

    /** Riconosce le cifre dettate una per una ("uno cinque due"), almeno tre di fila. */
    private val RE_SEQUENZA =
        Regex("\\b(?:${UNITA.keys.joinToString("|")})(?:[ \\t]+(?:${UNITA.keys.joinToString("|")})){2,}\\b", RegexOption.IGNORE_CASE)

    /**
     * Le cifre dettate una per una ("uno zero uno nove") diventano cifre ("1019").
     * Solo sequenze di tre o più; due cifre affiancate restano.
     */
    fun sequenzeDiCifre(testo: String): String = RE_SEQUENZA.replace(testo) { m ->
        m.value.trim().split(Regex("[ \\t]+")).joinToString("") { (UNITA[senzaAccenti(it)] ?: 0).toString() }
    }

    /**
     * "alle due e trenta di notte" / "ore sette e trenta di sera" → "alle 02:30" / "ore 19:30".
     * Solo quando c'è il marcatore del momento del giorno (o "in punto") o, in mancanza, l'ora non
     * può essere che in 24 (tredici in poi): "erano le otto alla strada" non si tocca.
     */
    private fun orari(testo: String): String {
        // Offsets found in the normalized text are used to cut the original text, so this relies
        // on senzaAccenti keeping the same length for the input.
        val norm = senzaAccenti(testo)
        val re = Regex("""\b(?:alle|le|ore)\s+([a-z]+)(?:\s+e\s+([a-z]+))?(\s+(?:del\s+pomeriggio|di\s+sera|di\s+notte|di\s+mattina|in\s+punto))?""")
        val sb = StringBuilder()
        var last = 0
        for (m in re.findAll(norm)) {
            // Hours outside 0 to 23 or minutes outside 0 to 59 leave the match untouched.
            val ore0 = parolaInNumero(m.groupValues[1])?.takeIf { it in 0L..23L } ?: continue
            val minuti = if (m.groupValues[2].isEmpty()) 0L else parolaInNumero(m.groupValues[2])?.takeIf { it in 0L..59L } ?: continue
            val moment = m.groupValues[3].trim()
            val ora = when {
                "pomeriggio" in moment || "sera" in moment -> if (ore0 in 1L..11L) ore0 + 12 else ore0
                "notte" in moment && ore0 == 12L -> 0L
                // Without a time-of-day marker only 13 to 23 is converted. "in punto" counts as a
                // marker, so "le otto in punto" becomes "le 08:00".
                moment.isEmpty() && ore0 !in 13L..23L -> continue   // "erano le otto" è un'ora ambigua
                // "le quindici persone": l'articolo con un conto davanti a un nome non è un orario
                moment.isEmpty() && m.groupValues[2].isEmpty() && norm.startsWith("le", m.range.first) &&
                    norm.substring(m.range.last + 1).trimStart().firstOrNull()?.isLetter() == true -> continue
                else -> ore0
            }
            // Keeps the "alle"/"le"/"ore" prefix as written. The match ends after the time-of-day
            // phrase, so "di sera" is removed from the output.
            val prima = testo.substring(m.range.first, m.groups[1]!!.range.first)
            sb.append(testo, last, m.range.first).append(prima).append("%02d:%02d".format(ora, minuti))
            last = m.range.last + 1
        }
        return sb.append(testo.substring(last)).toString()
    }

    /** "quindici giugno" / "ventotto marzo duemilaventiquattro" → "15 giugno" / "28 marzo 2024". */
    private fun date(testo: String): String {
        val norm = senzaAccenti(testo)
        val re = Regex("""\b([a-z]+)\s+(${MESI.joinToString("|")})(?:\s+([a-z]+))?\b""")
        val sb = StringBuilder()
        var last = 0
        for (m in re.findAll(norm)) {
            val giorno = parolaInNumero(m.groupValues[1])?.takeIf { it in 1L..31L } ?: continue
            // By default the replacement stops after the month, so a third word that is not a
            // valid year stays in the text.
            var fine = m.groups[2]!!.range.last + 1
            var out = "$giorno ${m.groupValues[2]}"
            if (m.groupValues[3].isNotEmpty()) {
                val anno = parolaInNumero(m.groupValues[3])
                // Only 1000 to 2999 counts as a year. The day is checked only against 1 to 31, not
                // against the month.
                if (anno != null && anno in 1000L..2999L) { out = "$out $anno"; fine = m.groups[3]!!.range.last + 1 }
            }
            sb.append(testo, last, m.range.first).append(out); last = fine
        }
        return sb.append(testo.substring(last)).toString()
    }

    /** Converte in cifre le quantità dettate; lascia intatto ogni altro parlato e ogni errore. */
    fun converti(testo: String?): String {
        // null gives an empty string; a blank string is returned as it is.
        if (testo.isNullOrBlank()) return testo ?: ""
        // Order matters: digit sequences, times and dates become digits first, so quantita no
        // longer sees their words. Any exception returns the input unchanged.
        return try { quantita(date(orari(sequenzeDiCifre(testo)))) } catch (e: Exception) { testo }
    }

    private fun quantita(testo: String): String {
        data class Trovato(val da: Int, val a: Int, val v: Long, val dec: String?)

        val norm = senzaAccenti(testo)
        // The apostrophe is part of a token, so "quattr'otto" and "un'" stay single tokens.
        val tk = "[\\w']+".toRegex().findAll(norm).map { Triple(it.range.first, it.range.last + 1, it.value) }.toList()
        val trovati = mutableListOf<Trovato>()
        val percento = Regex("^\\s+(per\\s+cento|percento|per\\s*%)")
        var i = 0
        while (i < tk.size) {
            val da = tk[i].first
            val idioma = idiomaA(norm, da)
            // Skips every token that starts inside the idiom span, so "quattr'otto" is never read
            // as a number.
            if (idioma > 0) { i++; while (i < tk.size && tk[i].first < da + idioma) i++; continue }   // "quattr'otto" resta
            if (tk[i].third == "sei") {
                val prima = if (i > 0) tk[i - 1].third else ""
                val dopo = if (i + 1 < tk.size) tk[i + 1].third else ""
                if (prima in PRIMA_DI_SEI_VERBO || dopo in DOPO_SEI_VERBO) { i++; continue }       // "sei sicuro" resta
            }
            var j = i
            var pezzi = mutableListOf<String>()
            val sc = if (i + 1 < tk.size) tk[i + 1].third else ""
            // "uno virgola cinque" e "uno per cento" sono numeri, non articoli
            val unoNumero = tk[i].third == "uno" && (sc == "virgola" || percento.containsMatchIn(norm.substring(tk[i].second)))
            if (tk[i].third in ARTICOLI && !unoNumero) {
                // "un milione": l'articolo davanti alle scale vale uno, ma "un chilo" no
                // "un"/"una" is read only before milione/miliardo. "un milione" becomes uno,
                // milione, which gives 1.000.000.
                if (sc != "milione" && sc != "miliardo") { i++; continue }
                pezzi.add("uno"); j = i + 1
            }
            while (j < tk.size) {
                // Only whitespace may join the words of one number, so a comma or other
                // punctuation ends it.
                if (j > i) { val tra = norm.substring(tk[j - 1].second, tk[j].first); if (tra.any { !it.isWhitespace() }) break }
                val token = spezza(tk[j].third) ?: break
                // due cifre accostate non sono un numero: "due uno" resta due numeri
                if (pezzi.isNotEmpty() && pezzi.last() in UNITA && token.first() in UNITA) break
                // "dieci venti" è un intervallo: una parola si somma solo negli zeri finali della precedente
                val prec = pezzi.lastOrNull()?.let { PAROLE[it] }; val dopo = PAROLE[token.first()]
                if (prec != null && dopo != null && token.first() !in SCALE && dopo >= posto(prec)) break
                pezzi.addAll(token); j++
            }
            if (j == i) { i++; continue }
            val v = valore(pezzi)
            if (v == null) { i++; continue }
            var a = tk[j - 1].second
            // "virgola" + cifre dopo la virgola: decimali, solo se valide (sennò la virgola resta nel testo)
            var dec: String? = null
            // One word after "virgola" is read as decimals, after any leading "zero":
            // "mille virgola quaranta" becomes 1.000,40, "tre virgola zero cinque" 3,05.
            if (j < tk.size && tk[j].third == "virgola" && j + 1 < tk.size) {
                var k = j + 1
                while (k + 1 < tk.size && tk[k].third == "zero" && spezza(tk[k + 1].third) != null) k++
                val frac = spezza(tk[k].third)?.let { valore(it) }
                if (frac != null) { dec = "0".repeat(k - j - 1) + frac; a = tk[k].second; j = k + 1 }
            }
            // Continues after the consumed words, decimals included.
            trovati.add(Trovato(da, a, v, dec)); i = j
        }
        if (trovati.isEmpty()) return testo
        // subito dopo: valuta o percento → "30%" / "15 €" / "6 €" (anche con decimali: "1.723,40 €")
        val valuta = Regex("^\\s+(${VALUTE.keys.joinToString("|")})\\b")
        val sb = StringBuilder(); var last = 0
        for (t in trovati) {
            // A quantity that starts inside an already consumed suffix is dropped. In "trenta per
            // cento", "cento" is also found as 100, but "per cento" was eaten as the percent sign
            // of 30.
            if (t.da < last) continue
            val resto = norm.substring(t.a)
            val po = percento.find(resto); val va = valuta.find(resto)
            val suffisso: String; val togli: Int
            when {
                po != null -> { suffisso = "%"; togli = po.value.length }
                // The currency symbol follows after a space ("15 €"); percent is attached directly
                // ("30%").
                va != null -> { suffisso = " " + VALUTE[va.groupValues[1]]; togli = va.value.length }
                else -> { suffisso = ""; togli = 0 }
            }
            sb.append(testo, last, t.da).append(numeroScritto(t.v, t.dec, suffisso.isNotEmpty())).append(suffisso)
            last = t.a + togli
        }
        return sb.append(testo.substring(last)).toString()
    }
}
