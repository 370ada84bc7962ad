/*
 * Checks CorrectionVerifier, which compares a raw transcript with a corrected text and keeps only
 * the changes it accepts. Accepted changes include phonetic spelling fixes, vocabulary or allowed
 * words, and fillers, repeats or self-corrections when the matching flag is on. Punctuation and
 * casing are taken over too. Swaps to different words are reverted, and too many added words make
 * it give up.
 */
package com.bririvik.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CorrectionVerifierTest {

    /**
     * Returns only the resulting text; the other result fields are checked by calling verify
     * directly.
     */
    private fun testo(o: String, c: String, vocabulary: List<String> = emptyList(), allowed: List<String> = emptyList(),
                      pulizia: Boolean = false, ripensamenti: Boolean = false, autorita: List<String>? = null) =
        CorrectionVerifier.verify(o, c, vocabulary, allowed, pulizia, ripensamenti, autorita).text

    @Test
    fun verifyTieneLeCorrezioniFoneticheERimetteLeSostanziali() {
        val r = CorrectionVerifier.verify("domani installo kubernetis a Milano perche serve",
            "Domani installo Kubernetes a Roma perché serve.")
        // "kubernetis" to "Kubernetes" sounds close and is kept, while "Milano" to "Roma" is
        // undone; the capital, accent and period of the correction stay.
        assertEquals("Domani installo Kubernetes a Milano perché serve.", r.text)
        assertEquals(listOf("Milano" to "Roma"), r.rejected)
        assertEquals(listOf("kubernetis" to "Kubernetes"), r.accepted)
        assertFalse(r.clean)
    }

    @Test
    fun vocabolariAutoritaEParoleAmmesse() {
        val o = "parlo con Gianni domani mattina"
        assertEquals(o, testo(o, "parlo con Gianluca domani mattina"))
        assertEquals("parlo con Gianluca domani mattina", testo(o, "parlo con Gianluca domani mattina", vocabulary = listOf("Gianluca")))
        // Once autorita is passed, whether empty or naming the word itself, neither the vocabulary
        // nor the allowed list is enough to accept the swap.
        assertEquals(o, testo(o, "parlo con Gianluca domani mattina", vocabulary = listOf("Gianluca"), autorita = emptyList()))
        assertEquals("parlo con Roberto domani mattina", testo(o, "parlo con Roberto domani mattina", allowed = listOf("Roberto")))
        assertEquals(o, testo(o, "parlo con Roberto domani mattina", allowed = listOf("Roberto"), autorita = listOf("Roberto")))
        // Gianni is itself a vocabulary word, so swapping it for another vocabulary word is
        // refused.
        assertEquals(o, testo(o, "parlo con Giovanni domani mattina", vocabulary = listOf("Gianni", "Giovanni")))
        // Common-word edits such as cane to pane and sono to sei are kept, even when a word is
        // dropped, as in "mi sono" to "sei".
        assertEquals("ho un cane nero", testo("ho un cane nero", "ho un pane nero"))
        assertEquals("oggi sei andato via", testo("oggi sono andato via", "oggi sei andato via"))
        assertEquals("sei accorto tardi", testo("mi sono accorto tardi", "sei accorto tardi"))
    }

    @Test
    fun cancellazioniSoloSeAmmesse() {
        // Removing a filler is undone unless pulizia is on; with it, fillers and a doubled "il"
        // are dropped, while "piano piano" survives.
        assertEquals("allora ehm vado a casa", testo("allora ehm vado a casa", "allora vado a casa"))
        assertEquals("allora vado a casa", testo("allora ehm vado a casa", "allora vado a casa", pulizia = true))
        assertEquals("ho visto il cane nero", testo("ho visto il il cane nero", "ho visto il cane nero", pulizia = true))
        assertEquals("andiamo piano piano ora", testo("andiamo piano piano ora", "andiamo piano ora", pulizia = true))
        val o = "vado a Roma anzi a Milano stasera"
        // Dropping "a Roma anzi" is a self-correction, accepted only with ripensamenti and not
        // with pulizia, even when the kept word was heard as "Milanu".
        assertEquals(o, testo(o, "vado a Milano stasera", pulizia = true))
        assertEquals("vado a Milano stasera", testo(o, "vado a Milano stasera", ripensamenti = true))
        assertEquals("vado a Milano stasera", testo("vado a Roma anzi Milanu stasera", "vado a Milano stasera", ripensamenti = true))
        // A lone dash is dropped even with every flag off.
        assertEquals("vado a casa", testo("vado - a casa", "vado a casa"))
    }

    @Test
    fun inserzioniRinunciaETestiVuoti() {
        assertEquals("ciao bello", testo("ciao", "ciao bello"))
        val sei = "uno due tre quattro cinque sei"
        // Adding four words to six is too many, so it bails out and returns the original, while
        // adding three words is accepted.
        val r = CorrectionVerifier.verify(sei, "uno due tre quattro cinque sei sette otto nove dieci")
        assertTrue(r.bailedOut)
        assertEquals(sei, r.text)
        assertEquals("uno due tre quattro cinque sei sette otto nove", testo(sei, "uno due tre quattro cinque sei sette otto nove"))
        // An empty original takes the correction as it is, and a blank correction makes it bail
        // out.
        assertEquals("ciao", testo("", "ciao"))
        assertTrue(CorrectionVerifier.verify("ciao", " ").bailedOut)
    }

    @Test
    fun punteggiaturaMaiuscoleEAcapo() {
        // The correction's dash stays while Roma reverts to Milano.
        assertEquals("vado a Milano – domani", testo("vado a Milano domani", "vado a Roma – domani"))
        // The sentence period and the capital after it are taken, but "Vado" in mid-sentence is
        // set back to lowercase.
        assertEquals("finito. Poi vado", testo("finito poi vado", "finito. poi Vado"))
        val intatto = "nota: domani; poi dal dott. rossi"
        assertEquals(intatto, testo(intatto, intatto))
        // The original newline and indentation stay around the reverted word, and the closing
        // period is taken.
        assertEquals("scrivo a Marco\n  Milano domani.", testo("scrivo a Marco\n  Milano domani", "scrivo a Marco Roma domani."))
    }
}
