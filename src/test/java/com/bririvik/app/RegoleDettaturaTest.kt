/*
 * Plain JUnit checks of the dictation rules, with no Android runtime: which occurrence a spoken
 * correction replaces, how the field observer tracks text and closes its window, the voice
 * detector, hesitation removal and spoken-number conversion. Every case feeds literal input and
 * compares exact output, so changing any of these rules means revisiting the matching expectation
 * here.
 */
package com.bririvik.app

import com.bririvik.app.OsservatoreCampo.Decisione
import com.bririvik.app.OsservatoreCampo.Osservazione
import com.bririvik.app.OsservatoreCampo.decidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le regole pure su cui poggiano dettatura, correzione vocale e apprendimento. */
class RegoleDettaturaTest {

    @Test
    fun posizioneDaSostituirePreferisceLaSelezioneSennoLUltima() {
        // In "il gato e il gato" the occurrences start at 3 and 13. A selection spanning 3..7
        // picks 3, a selection elsewhere falls back to the last occurrence at 13, and an absent or
        // empty word gives -1.
        val testo = "il gato e il gato"
        assertEquals(3, TextInserter.posizioneDaSostituire(testo, "gato", 3, 7))
        assertEquals(13, TextInserter.posizioneDaSostituire(testo, "gato", 0, 2))
        assertEquals(13, TextInserter.posizioneDaSostituire(testo, "gato", 13, 99))
        assertEquals(-1, TextInserter.posizioneDaSostituire(testo, "cane", 3, 7))
        assertEquals(-1, TextInserter.posizioneDaSostituire(testo, "", 3, 3))
    }

    @Test
    fun osservatoreTieneLUltimoTestoImparentatoColDettato() {
        // Built with 7 and 0. Related edits replace ultimo and a null is ignored; unrelated or
        // blank text only sets svuotato and keeps the last related text, and related text arriving
        // again clears it.
        val o = Osservazione("Ho visto mattina ieri.", 7, 0)
        OsservatoreCampo.testoCambiato(o, "Ho visto Martina ieri.")
        OsservatoreCampo.testoCambiato(o, null)
        assertEquals("Ho visto Martina ieri.", o.ultimo)
        OsservatoreCampo.testoCambiato(o, "Buongiorno a tutti")
        assertTrue(o.svuotato)
        assertEquals("Ho visto Martina ieri.", o.ultimo)
        OsservatoreCampo.testoCambiato(o, "Ho visto Martina ieri sera.")
        assertFalse(o.svuotato)
        assertEquals("Ho visto Martina ieri sera.", o.ultimo)
        OsservatoreCampo.testoCambiato(o, " ")
        assertTrue(o.svuotato)
    }

    @Test
    fun decidiChiudeConLaCausaPiuForteEImparaSoloDaUnTestoCambiato() {
        fun oss(ultimo: String = "Ho visto Martina ieri.", svuotato: Boolean = false) =
            Osservazione("Ho visto mattina ieri.", 7, 0, ultimo, svuotato)
        // Closing causes: up to FINESTRA_MS the window stays open and 1 ms past it the window
        // expires. Passing 8 instead of the stored 7 closes with FUOCO_PERSO, while 0 keeps it
        // open. With smessoDiScrivere that becomes PAUSA, or TESTO_SPARITO if the text vanished. A
        // new dictation closes the window and still learns from ultimo.
        val fine = OsservatoreCampo.FINESTRA_MS
        assertEquals(Decisione(false, "no_changes", motivo = "no_changes"), decidi(null, 7, 0))
        assertTrue(decidi(oss(), 7, fine).aperta)
        assertTrue(decidi(oss(), 0, 1).aperta)
        assertEquals(OsservatoreCampo.SCADUTA, decidi(oss(), 7, fine + 1).chiusura)
        assertEquals(OsservatoreCampo.FUOCO_PERSO, decidi(oss(), 8, 1).chiusura)
        assertEquals(OsservatoreCampo.PAUSA, decidi(oss(), 8, 1, smessoDiScrivere = true).chiusura)
        assertEquals(OsservatoreCampo.TESTO_SPARITO, decidi(oss(svuotato = true), 8, 1, smessoDiScrivere = true).chiusura)
        assertEquals(Decisione(false, OsservatoreCampo.NUOVA_DETTATURA, true, "Ho visto Martina ieri.", OsservatoreCampo.NUOVA_DETTATURA),
            decidi(oss(svuotato = true), 7, 1, nuovaDettatura = true))
        // Learning needs a real change: text that matches the dictation apart from surrounding
        // spaces, or empty text, never sets imparare.
        assertFalse(decidi(oss(" Ho visto mattina ieri. "), 7, 1, smessoDiScrivere = true).imparare)
        assertFalse(decidi(oss(""), 7, 1, smessoDiScrivere = true).imparare)
    }

    @Test
    fun rilevatoreVoceVuoleUnaRafficaSopraIlFondo() {
        // Each pair becomes n frames at one RMS, so 20 silent, 10 loud and 20 silent frames make
        // one burst. Loud runs of 4 split by single quiet frames fail, as do a 350 level, a loud
        // stretch over a 600 floor, and a burst after only 4 quiet frames.
        fun voce(vararg tratti: Pair<Int, Double>) = RilevatoreVoce.contieneParlato(tratti.flatMap { (n, rms) -> List(n) { rms } })
        assertTrue(voce(20 to 0.0, 10 to 2000.0, 20 to 0.0))
        assertFalse(voce(50 to 0.0))
        assertFalse(voce(20 to 0.0, 4 to 2000.0, 1 to 0.0, 4 to 2000.0, 1 to 0.0, 4 to 2000.0, 20 to 0.0))
        assertFalse(voce(20 to 0.0, 10 to 350.0, 20 to 0.0))
        assertFalse(voce(20 to 600.0, 10 to 1500.0, 20 to 600.0))
        assertFalse(voce(4 to 0.0, 5 to 2000.0))
        // Campioni negativi letti col segno: -100 e' un fruscio, -2000 una voce.
        fun pcm(campione: Int) = ByteArray(50 * 640).also { b ->
            for (i in 20 * 320 until 30 * 320) { b[2 * i] = campione.toByte(); b[2 * i + 1] = (campione shr 8).toByte() }
        }
        // pcm builds 50 frames of 320 little-endian 16-bit samples, 640 bytes each, with frames 20
        // to 29 set to one value, the same 20-10-20 shape as above.
        assertFalse(RilevatoreVoce.contieneParlato(pcm(-100)))
        assertTrue(RilevatoreVoce.contieneParlato(pcm(-2000)))
    }

    @Test
    fun esitazioniTolteSoloComeParoleIntere() {
        // Hesitations are removed only as whole words, together with the spacing or comma they
        // leave behind; words that merely contain the same letters stay, and a lone space comes
        // back unchanged.
        assertEquals("ciao", Esitazioni.togli("Ehm, ciao uhm"))
        assertEquals("Va bene.", Esitazioni.togli("Va bene, ehm."))
        assertEquals("ciao\nmondo", Esitazioni.togli("ciao ehm\nmondo"))
        assertEquals("Umbria, umami e Mahatma", Esitazioni.togli("Umbria, umami e Mahatma"))
        assertEquals(" ", Esitazioni.togli(" "))
    }

    @Test
    fun numeriDettatiInCifreTranneDoveNonSonoNumeri() {
        // Covers thousands with the euro sign, evening times (sette e trenta di sera gives 19:30),
        // "in punto" giving 08:00, dates, digit-by-digit codes, decimals and percents. Idioms such
        // as quattro chiacchiere, "un" as an article, and counts after "le" keep their form or
        // become plain numbers, and two adjacent numbers stay separate.
        for ((detto, scritto) in listOf(
            "ho comprato un iphone quindicimila euro" to "ho comprato un iphone 15.000 €",
            "Alle sette e trenta di sera ci vediamo" to "Alle 19:30 ci vediamo",
            "erano le otto in punto" to "erano le 08:00",
            "il ventotto marzo duemilaventiquattro" to "il 28 marzo 2024",
            "il codice è uno zero uno nove" to "il codice è 1019",
            "mille virgola quaranta euro, trenta per cento" to "1.000,40 €, 30%",
            "un milione di persone" to "1.000.000 di persone",
            "Sei sicuro? Facciamo quattro chiacchiere" to "Sei sicuro? Facciamo quattro chiacchiere",
            "un chilo" to "un chilo",
            "uno virgola cinque per cento, uno per cento" to "1,5%, 1%",
            "tre virgola zero cinque metri" to "3,05 metri",
            "c'erano le quindici persone" to "c'erano le 15 persone",
            "dieci venti minuti" to "10 20 minuti",
        )) assertEquals(scritto, NumeriDettati.converti(detto))
    }
}
