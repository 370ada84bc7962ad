/*
 * Plain JUnit checks of the rules that judge a proposed text correction. They cover grammar versus
 * risky changes, likely dictation artefacts, repair signals, extraction of isolated word pairs and
 * case-only spellings, Italian phonetics, verb paradigms and stems, and the Lapidi timestamp maps.
 * Lapidi merges keys regardless of case, expires old marks and removes dictionary entries that a
 * newer mark covers. Many reasons are matched as exact strings or prefixes, so rewording them in
 * CorrectionGuard breaks these tests.
 */
package com.bririvik.app

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegoleTest {

    @Test
    fun grammaticaNonERischiosaSi() {
        // Accent fixes, preposition swaps and changes of number or person on lowercase words count
        // as grammar. A case-only change, a capitalised word, a tense jump, an unrelated word or
        // punctuation does not.
        assertTrue(CorrectionGuard.isGrammarCorrection("perche", "perché") && CorrectionGuard.isGrammarCorrection("po'", "pò"))
        assertTrue(CorrectionGuard.isGrammarCorrection("di", "da") && CorrectionGuard.isGrammarCorrection("della", "di la"))
        assertTrue(CorrectionGuard.isGrammarCorrection("porta", "porte") && CorrectionGuard.isGrammarCorrection("sono", "sei"))
        assertFalse(CorrectionGuard.isGrammarCorrection("Italia", "italia") || CorrectionGuard.isGrammarCorrection("Porta", "Porte"))
        assertFalse(CorrectionGuard.isGrammarCorrection("avevo", "avrò") || CorrectionGuard.isGrammarCorrection("gatto", "cane") ||
            CorrectionGuard.isGrammarCorrection("!!", "?"))
        // isRiskyCorrection pairs a verdict with a reason: a close misspelling of a technical term
        // is not risky and has an empty reason, and neither is a similar name or letters split
        // from digits.
        assertEquals(false to "", CorrectionGuard.isRiskyCorrection("kubernetis", "Kubernetes"))
        assertFalse(CorrectionGuard.isRiskyCorrection("Franco", "Franca").first || CorrectionGuard.isRiskyCorrection("sony7", "Sony 7").first)
        assertEquals("parola troppo corta", CorrectionGuard.isRiskyCorrection("ef", "eff").second)
        assertTrue("non sembra un errore" in CorrectionGuard.isRiskyCorrection("EF", "F").second)
        assertEquals("parola comune", CorrectionGuard.isRiskyCorrection("IL", "ILS").second)
        assertEquals("frase con parola comune", CorrectionGuard.isRiskyCorrection("la casa", "la cosa").second)
        assertEquals("espansione arbitraria", CorrectionGuard.isRiskyCorrection("gpt quattro", "Gpt quattro punto zero oggi").second)
        assertEquals("una parola -> frase", CorrectionGuard.isRiskyCorrection("kubernetis", "Kuber net es").second)
        assertTrue(CorrectionGuard.isRiskyCorrection("kubernetis", "KUBERNETIS").second.startsWith("differenza di sole maiuscole"))
        // The third argument is a vocabulary list, matched after trimming and ignoring case. The
        // fourth is a replacement map: a target that is a key in any case, or a source that
        // reappears as a value, is reported as a chain.
        assertTrue("tuo vocabolario" in CorrectionGuard.isRiskyCorrection("kubernetis", "Kubernetes", listOf(" Kubernetis ")).second)
        assertTrue(CorrectionGuard.isRiskyCorrection("kubernetis", "Kubernetes", null, mapOf("KUBERNETES" to "K8s")).second.startsWith("catena"))
        assertTrue(CorrectionGuard.isRiskyCorrection("kubernetis", "Kubernetes", null, mapOf("kuber" to "Kubernetis")).second.startsWith("catena"))
        // Without context, swapping one real name for another, or one common word for a near
        // neighbour, is risky.
        assertTrue(CorrectionGuard.isRiskyCorrection("Milano", "Torino").first && CorrectionGuard.isRiskyCorrection("casa", "cassa").first)
    }

    @Test
    fun artefattiDellaDettaturaEVocabolario() {
        // The typo position is counted from zero: the m in telefomo is at index 6.
        assertEquals("concatenazione (stesse lettere)", CorrectionGuard.sembraArtefattoAsr("sony 7", "sony7").second)
        assertEquals("contiene una cifra", CorrectionGuard.sembraArtefattoAsr("sony7", "Sony7").second)
        assertEquals("sigla maiuscola", CorrectionGuard.sembraArtefattoAsr("USB", "Usb").second)
        assertTrue(CorrectionGuard.sembraArtefattoAsr("iPhone", "iphone").first)
        assertEquals(true to "refuso interno alla posizione 6", CorrectionGuard.sembraArtefattoAsr("telefomo", "telefono"))
        // A wrong first letter, lowercase becoming mixed case, or a longer word that shares a
        // prefix is not an artefact. In two-word phrases, two changed words pass, while one
        // changed word, or a phrase shrinking to one word, does not.
        assertFalse(CorrectionGuard.sembraArtefattoAsr("xelefono", "telefono").first || CorrectionGuard.sembraArtefattoAsr("iphone", "iPhone").first)
        assertTrue(CorrectionGuard.sembraArtefattoAsr("Franco", "Franca").first && !CorrectionGuard.sembraArtefattoAsr("Franco", "Francobollo").first)
        assertTrue(CorrectionGuard.sembraArtefattoAsr("Kubernetis clusterz", "Kubernetes cluster").first)
        assertFalse(CorrectionGuard.sembraArtefattoAsr("Kubernetis cluster", "Kubernetes cluster").first)
        assertFalse(CorrectionGuard.sembraArtefattoAsr("Kubernetis cluster", "Kubernetes").first)
        // looksLikeVocabulary accepts a near spelling of a term, but not an accent fix, a
        // function-word target or punctuation.
        assertTrue(CorrectionGuard.looksLikeVocabulary("kubernetis", "Kubernetes"))
        assertFalse(CorrectionGuard.looksLikeVocabulary("perche", "perché") || CorrectionGuard.looksLikeVocabulary("foo", "il") ||
            CorrectionGuard.looksLikeVocabulary("x", "!!"))
    }

    @Test
    fun segnaliDelleRiparazioni() {
        val g = CorrectionGuard
        // True when the second text contains the first, as whole words in the same order, with
        // extra words around it; identical text, a shorter second text or reordered words fail.
        assertTrue(g.eTaglioDiParole("gatto", "il gatto, nero") && g.eTaglioDiParole("gatto nero", "il gatto nero"))
        assertFalse(g.eTaglioDiParole("gatto", "gatto") || g.eTaglioDiParole("il gatto", "gatto") || g.eTaglioDiParole("gatto nero", "nero gatto bello"))
        // eSoloMaiuscole ignores surrounding spaces but needs a real case difference in non-empty
        // text. eParolaGrammaticale accepts a single function word in lowercase or capitalised
        // form, but not in all caps.
        assertTrue(g.eSoloMaiuscole("iPhone", " IPHONE"))
        assertFalse(g.eSoloMaiuscole("iPhone", "iPhone") || g.eSoloMaiuscole("", ""))
        assertTrue(g.eParolaGrammaticale("il") && g.eParolaGrammaticale("Perché") && g.eParolaGrammaticale("E"))
        assertFalse(g.eParolaGrammaticale("IL") || g.eParolaGrammaticale("il gatto") || g.eParolaGrammaticale("gatto"))
        // An email, a URL with a scheme or a Windows path counts as an address; a bare www domain
        // or blank text does not.
        assertTrue(g.eUnIndirizzo("anna@x.it") && g.eUnIndirizzo("https://x.it") && g.eUnIndirizzo("C:\\dati"))
        assertFalse(g.eUnIndirizzo("www.sito.it") || g.eUnIndirizzo(" "))
        // eRipetizione catches a word doubled inside the new text, but not a phrase repeated after
        // itself or a plain extension.
        assertTrue(g.eRipetizione("gatto", "gatto, gatto") && g.eRipetizione("gatto nero", "gatto gatto nero"))
        assertFalse(g.eRipetizione("gatto nero", "gatto nero gatto") || g.eRipetizione("gatto", "gatto nero"))
        // True when the first string is a shortened form of the second with the same casing; not
        // in reverse, not when casing differs or a hyphen is inserted, and never for null.
        assertTrue(g.varianteRovesciata("fotgrafia", "fotografia").first && g.varianteRovesciata("iPhon", "iPhone").first)
        assertFalse(g.varianteRovesciata("fotografia", "fotgrafia").first || g.varianteRovesciata("iPhon", "iphone").first ||
            g.varianteRovesciata("kuber", "kuber-netes").first || g.varianteRovesciata(null, "x").first)
    }

    @Test
    fun modificheIsolateEGrafia() {
        val m = ModificheIsolate
        // One pair per changed word, with guillemets stripped and case-insensitive repeats folded
        // into one; a split word maps from its first fragment. A one-word text, or several changed
        // words in a row, yields nothing.
        assertEquals(listOf("Kindel" to "Kindle"), m.coppieIsolate("ho comprato un «Kindel» nuovo", "ho comprato un Kindle nuovo"))
        assertEquals(listOf("Kubernetis" to "Kubernetes"), m.coppieIsolate("Kubernetis è bello", "Kubernetes è bello"))
        assertEquals(listOf("Kindel" to "Kindle"), m.coppieIsolate("ho Kindel e Kindel", "ho Kindle e kindle"))
        assertEquals(listOf("Kuber" to "Kubernetes"), m.coppieIsolate("ho visto Kuber netis ieri", "ho visto Kubernetes ieri"))
        assertEquals(emptyList<Pair<String, String>>(), m.coppieIsolate("Kubernetis", "Kubernetes") + m.coppieIsolate("uno due tre", "uno cinque sei"))
        // Reports case-only changes once per word. Capitals at the start of a sentence are
        // ignored, and nothing comes back when the punctuation changed or another word changed
        // too.
        assertEquals(listOf("iphone" to "iPhone"), m.coppieGrafia("uso iphone e IPHONE", "uso iPhone e iPhone"))
        assertEquals(listOf("iphone" to "iPhone"), m.coppieGrafia("iphone", "iPhone"))
        assertEquals(listOf("roma" to "Roma"), m.coppieGrafia("ciao roma", "Ciao Roma"))
        assertEquals(emptyList<Pair<String, String>>(), m.coppieGrafia("ciao. casa mia", "ciao. Casa mia") +
            m.coppieGrafia("vado, casa", "vado. casa") + m.coppieGrafia("uso iphone oggi", "usa iPhone oggi"))
    }

    @Test
    fun foneticaParadigmiEMorfologia() {
        // The expected codes use S, L and N for the sh, gli and gn sounds, tS and dZ for the soft
        // c and g, k for hard c, kw for qu, ts for z and ks for x.
        assertEquals(listOf("tSao", "fiLi", "Sena", "Sarpa", "skiena", "Noki", "akwa", "dZordZo", "giro", "tsio", "ksilofono"),
            listOf("ciao", "figli", "scena", "sciarpa", "schiena", "gnocchi", "acqua", "Giorgio", "ghiro", "zio", "xilofono")
                .map { PhoneticIt.toPhonemes(it) })
        // Doubled consonants and k versus ch sound alike. cane and pane pass the default threshold
        // but not 0.2, and the distance from an empty string is 1.0.
        assertTrue(PhoneticIt.soundsAlike("cappello", "capello") && PhoneticIt.soundsAlike("chiesa", "kiesa"))
        assertTrue(PhoneticIt.soundsAlike("cane", "pane") && !PhoneticIt.soundsAlike("cane", "pane", 0.2))
        assertEquals(1.0, PhoneticIt.phoneticDistance("", "ciao"), 0.0)
        // stessaFlessione holds between forms of one verb in the same tense, not across tenses or
        // for identical words. grammaticaChiusa holds when phrases differ only by such forms, not
        // when they are identical, change tense, grow a word, or differ in arbitrary words.
        assertTrue(ParadigmiIt.stessaFlessione("è", "sono") && ParadigmiIt.stessaFlessione("avevo", "avevi"))
        assertFalse(ParadigmiIt.stessaFlessione("sono", "ero") || ParadigmiIt.stessaFlessione("gatto", "gatto"))
        assertTrue(ParadigmiIt.grammaticaChiusa("mi sono", "sei") && ParadigmiIt.grammaticaChiusa("sono andato ieri", "sei andati ieri"))
        assertFalse(ParadigmiIt.grammaticaChiusa("sono", "sono") || ParadigmiIt.grammaticaChiusa("è stato", "era stato") ||
            ParadigmiIt.grammaticaChiusa("sei", "mi sono") || ParadigmiIt.grammaticaChiusa("a b c d", "a b c e"))
        // radice strips verb, plural and superlative endings and the apostrophe, leaves cane as it
        // is, and returns null for blu.
        assertEquals(listOf("parl", "parl", "cane", null, "luom", "bell"),
            listOf("parlavano", "parlare", "cane", "blu", "l'uomo", "bellissimo").map { MorfologiaIt.radice(it) })
        // Digits and Dodici count as numerals but ventuno does not. numeriDiversi is true only
        // between a digit form and a word form, not between two cases of one word or against a
        // non-number.
        assertTrue(MorfologiaIt.eNumerale("3") && MorfologiaIt.eNumerale("Dodici") && !MorfologiaIt.eNumerale("ventuno"))
        assertTrue(MorfologiaIt.numeriDiversi("3", "tre") && !MorfologiaIt.numeriDiversi("Tre", "tre") && !MorfologiaIt.numeriDiversi("tre", "gatto"))
        val forme = setOf("parlare", "casa")
        // eComune accepts a known form in any case, or a word whose stem is in the stem set when
        // forms exist. It rejects cas even when listed, words with digits, and a stem match when
        // there are no forms.
        assertTrue(LessicoComune.eComune("parlavano", forme, setOf("parl")) && LessicoComune.eComune("Casa", forme, emptySet()))
        assertFalse(LessicoComune.eComune("parlavano", forme, emptySet()) || LessicoComune.eComune("cas", setOf("cas"), emptySet()) ||
            LessicoComune.eComune("casa2", forme, emptySet()) || LessicoComune.eComune("casa", emptySet(), setOf("casa")))
        assertFalse(LessicoComune.eFormaEsatta("parlavano", forme))
    }

    @Test
    fun lapidiUnisconoScadonoESiApplicano() {
        // vecchio is 100 days old, past what nonScadute keeps, while marks from yesterday and
        // today survive.
        val vecchio = Lapidi.comeIso(Instant.now().minus(100, ChronoUnit.DAYS))
        val ieri = Lapidi.comeIso(Instant.now().minus(1, ChronoUnit.DAYS))
        val oggi = Lapidi.adesso()
        // Merging lowercases keys, keeps the later timestamp and drops blank keys; the unparsable
        // value for c is replaced by the current time, within the last 60 seconds.
        val unite = Lapidi.unisci(mapOf("A" to ieri, "b" to oggi, "c" to "boh"), mapOf("a" to oggi, "B" to ieri, " " to oggi))
        assertEquals(mapOf("a" to oggi, "b" to oggi), unite - "c")
        assertTrue(Lapidi.data(unite["c"])!! > Instant.now().minusSeconds(60))
        // An empty timestamp is not treated as expired.
        assertEquals(setOf("b", "c"), Lapidi.nonScadute(mapOf("a" to vecchio, "b" to ieri, "c" to "")).keys)
        fun voce(t: String, quando: String) = UserDictionary.Entry(t, "", "", 0, mutableListOf(), "auto", false, quando)
        // Blank terms are dropped, as are entries with a mark at or after their own time: A, older
        // than its mark, and C, equal to its mark. D has no mark and stays. Only the marks a and c
        // remain; b loses to the newer entry B, and x has expired.
        val (vive, restano) = Lapidi.applica(listOf(voce("A", vecchio), voce("B", oggi), voce("C", ieri), voce(" ", oggi), voce("D", "")),
            mapOf("a" to ieri, "b" to ieri, "c" to ieri, "x" to vecchio))
        assertEquals(listOf("B", "D"), vive.map { it.term })
        assertEquals(setOf("a", "c"), restano.keys)
        // Each term is trimmed and lowercased, blanks are skipped, and the given time overwrites
        // any mark already present.
        assertEquals(mapOf("a" to "2025-01-01T00:00:00Z", "zeta" to "2025-01-01T00:00:00Z"),
            Lapidi.segna(mapOf("a" to ieri), listOf(" Zeta ", "", "A"), "2025-01-01T00:00:00Z"))
        // Text that is not an ISO instant yields null.
        assertNull(Lapidi.data("ieri"))
    }
}
