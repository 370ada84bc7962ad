/*
 * Plain JUnit checks of the rules behind the screens. They cover reading a plan into a single
 * warning, a block reason and usage meters; parsing and applying shortcut text; sign-up checks and
 * the wording of server refusals; language labels; dictionary search, views, sorting and sections;
 * and the accessibility setup step. Plan cases are evaluated at a fixed instant, so day counts
 * such as 10, 3 and -9 are deterministic.
 */
package com.bririvik.app

import java.time.Instant
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le regole pure dietro home, impostazioni, dizionario ed editor: JUnit semplice, senza Android. */
class RegoleSchermiTest {

    /**
     * Reference "now" for Piano.leggi; the three strings below lie 10 days after, 3 days after and
     * 9 days before it.
     */
    private val adesso = Instant.parse("2026-03-10T12:00:00Z").toEpochMilli()
    private val fra10 = "2026-03-20T12:00:00Z"
    private val fra3 = "2026-03-13T12:00:00Z"
    private val fa9 = "2026-03-01T12:00:00Z"

    /**
     * Builds the JSON from the pairs and evaluates it at adesso; the !! requires every case here
     * to parse into a plan.
     */
    private fun piano(vararg c: Pair<String, Any>) = Piano.leggi(JSONObject(mapOf(*c)), adesso)!!

    @Test
    fun pianoAvvisoUnoSoloInOrdineDiImportanza() {
        // Cases run from the most to the least important warning. A block flag outranks a future
        // billing date, suspends the plan and offers no subscription.
        piano("plan" to "pro", "bloccato" to true, "next_billed_at" to fra10).let {
            assertEquals(Piano.Avviso.Sospeso, it.avviso)
            assertEquals(Piano.Blocco.SOSPESO, it.blocco)
            assertFalse(it.offriAbbonamento)
        }
        // A pro_until date in the past outranks the expired trial: the notice names that date,
        // giorni is -9, and the block is the expired subscription.
        piano("plan" to "free", "pro_until" to fa9, "trial_expires_at" to fa9).let {
            assertEquals(Piano.Avviso.AccessoFino(fa9), it.avviso)
            assertEquals(-9, it.giorni)
            assertEquals(Piano.Blocco.ABBONAMENTO_SCADUTO, it.blocco)
            assertTrue(it.offriAbbonamento)
        }
        piano("plan" to "free", "trial_expires_at" to fa9).let {
            assertEquals(Piano.Avviso.ProvaFinita, it.avviso)
            assertEquals(Piano.Blocco.PROVA_FINITA, it.blocco)
            assertTrue(it.offriAbbonamento)
        }
        // A free plan with no dates and only 10 of 2000 words used still calls for a subscription.
        piano("plan" to "free", "used" to 10, "limit" to 2000).let {
            assertEquals(Piano.Avviso.ServeAbbonamento, it.avviso)
            assertEquals(Piano.Blocco.SERVE_ABBONAMENTO, it.blocco)
            assertTrue(it.offriAbbonamento)
        }
        // An active trial shows its 10 days from trial_expires_at even though billing is 3 days
        // away; on pro with billing_status trialing, the days are counted from next_billed_at
        // instead.
        piano("plan" to "trial", "trial_expires_at" to fra10, "next_billed_at" to fra3).let {
            assertEquals(Piano.Avviso.Prova(10), it.avviso)
            assertEquals(Piano.Blocco.TETTO_RAGGIUNTO, it.blocco)
            assertTrue(it.offriAbbonamento)
        }
        assertEquals(Piano.Avviso.Prova(3), piano("plan" to "pro", "billing_status" to "trialing", "next_billed_at" to fra3).avviso)
        // Once the trial date has passed but billing lies ahead, the notice becomes the renewal
        // and no subscription is offered.
        piano("plan" to "trial", "trial_expires_at" to fa9, "next_billed_at" to fra10).let {
            assertEquals(Piano.Avviso.Rinnovo(fra10), it.avviso)
            assertFalse(it.offriAbbonamento)
        }
        piano("plan" to "pro", "pro_until" to fra10).let {
            assertEquals(Piano.Avviso.AccessoFino(fra10), it.avviso)
            assertEquals(Piano.Blocco.TETTO_RAGGIUNTO, it.blocco)
            assertFalse(it.offriAbbonamento)
        }
        // A JSON null for pro_until counts as absent. leggi returns null for a null object, for a
        // no_profile reason and for a blank plan.
        assertEquals(Piano.Avviso.Nessuno, piano("plan" to "business", "pro_until" to JSONObject.NULL).avviso)
        assertNull(Piano.leggi(null))
        assertNull(Piano.leggi(JSONObject().put("reason", "no_profile").put("plan", "free")))
        assertNull(Piano.leggi(JSONObject().put("plan", " ")))
    }

    @Test
    fun pianoMetroPienoEConsumi() {
        // 12.5 of 60 minutes is about 20.8%, against 10% of words, so minutes become the full
        // meter. percentuale is 20, and the 47.5 minutes left show as 47.
        piano("plan" to "pro", "used" to 100, "limit" to 1000, "minutes_used" to 12.5, "minutes_limit" to 60).let {
            assertEquals(Piano.Metro.MINUTI, it.metroPieno)
            assertEquals(20, it.percentuale)
            assertEquals(47, it.minutiRestanti)
        }
        // At 20% on both meters, words win the tie.
        assertEquals(Piano.Metro.PAROLE, piano("plan" to "pro", "used" to 200, "limit" to 1000, "minutes_used" to 12, "minutes_limit" to 60).metroPieno)
        // Overuse is clamped: 500% of words and 70 of 60 minutes give 100 percent and 0 minutes
        // left.
        piano("plan" to "pro", "used" to 5000, "limit" to 1000, "minutes_used" to 70, "minutes_limit" to 60).let {
            assertEquals(100, it.percentuale)
            assertEquals(0, it.minutiRestanti)
        }
        // With no word limit the plan is unlimited and percentuale is 0; the unparsable minute
        // count leaves words as the full meter.
        piano("plan" to "pro", "used" to 5000, "minutes_used" to "tanti", "minutes_limit" to 60).let {
            assertTrue(it.illimitato)
            assertEquals(0, it.percentuale)
            assertEquals(Piano.Metro.PAROLE, it.metroPieno)
        }
    }

    @Test
    fun scorciatoieDaTestoATestoEApplica() {
        // Parsing splits only at the first '=', trims both sides and turns the two characters \n
        // into a newline. It drops lines with no '=', an empty key or an empty value, and keeps
        // only the first of two keys that differ in case. aTesto escapes the newline back, so
        // parsing its output returns the same list.
        val lista = Snippets.daTesto(listOf("firma = Anna\\nRoma", "", "senza uguale", " = vuoto", "vuota = ",
            "FIRMA = seconda", "prezzo = $10 = tanto"))
        assertEquals(listOf(Snippets.Snippet("firma", "Anna\nRoma"), Snippets.Snippet("prezzo", "$10 = tanto")), lista)
        assertEquals("firma = Anna\\nRoma\nprezzo = $10 = tanto", Snippets.aTesto(lista))
        assertEquals(lista, Snippets.daTesto(Snippets.aTesto(lista).lines()))

        // applica matches keys as whole words regardless of case, even with surrounding spaces and
        // trailing punctuation. Words that only begin with a key are left alone, and blank input
        // comes back unchanged.
        assertEquals("Anna\nRoma", Snippets.applica("  Firma! ", lista))
        assertEquals("metti la Anna\nRoma qui", Snippets.applica("metti la FIRMA qui", lista))
        assertEquals("devo firmare e firmato", Snippets.applica("devo firmare e firmato", lista))
        assertEquals("il $10 = tanto oggi", Snippets.applica("il prezzo oggi", lista))
        assertEquals("  ", Snippets.applica("  ", lista))
    }

    @Test
    fun registrazioneControlliEFrasiDiRifiuto() {
        val r = Registrazione
        // Checks run in the order missing email, malformed email, missing password, short
        // password, mismatched repeat. The email is trimmed but the repeat is compared exactly, so
        // a trailing space counts as a mismatch; guastoAccesso does not reject a short password.
        assertEquals(Registrazione.Guasto.EMAIL_MANCA, r.guastoRegistrazione("   ", "", ""))
        assertEquals(Registrazione.Guasto.EMAIL_STORTA, r.guastoRegistrazione("anna@prova", "password-lunga", "password-lunga"))
        assertEquals(Registrazione.Guasto.PASSWORD_MANCA, r.guastoRegistrazione("anna@prova.it", "", ""))
        assertEquals(Registrazione.Guasto.PASSWORD_CORTA, r.guastoRegistrazione("anna@prova.it", "corta", "corta"))
        assertEquals(Registrazione.Guasto.PASSWORD_DIVERSE, r.guastoRegistrazione("anna@prova.it", "password-lunga", "password-lunga "))
        assertNull(r.guastoRegistrazione(" anna@prova.it ", "password-lunga", "password-lunga"))
        assertNull(r.guastoAccesso("anna@prova.it", "corta"))

        // Refusals are recognised by error code, message text or status: 429 reads as too many
        // attempts, 503 as an unresponsive server, and an unmatched 404 gives null.
        assertEquals("Questo indirizzo è già registrato: premi «Ho già un account» e accedi.",
            r.spiegaRifiuto(422, """{"error_code":"user_already_exists","msg":"User already registered"}"""))
        assertEquals("Email o password non corretti.", r.spiegaRifiuto(400, """{"msg":"Invalid login credentials"}"""))
        assertEquals("Password troppo debole: usa almeno 8 caratteri.", r.spiegaRifiuto(500, "weak_password"))
        assertEquals("Questo indirizzo email non sembra valido.", r.spiegaRifiuto(400, """{"error_code":"validation_failed"}"""))
        assertEquals("Troppi tentativi ravvicinati. Riprova fra qualche minuto.", r.spiegaRifiuto(429, "{}"))
        assertEquals("Il server non risponde. Riprova fra poco.", r.spiegaRifiuto(503, "<html>"))
        assertNull(r.spiegaRifiuto(404, "boh"))
    }

    @Test
    fun lingueNomiEdEtichette() {
        // tradotto returns null for unknown or empty codes. componiEtichetta joins the translated
        // and native names with a dash only when they differ beyond case, and otherwise falls back
        // to whichever name exists, then to the code.
        assertEquals("Tedesco", Lingue.tradotto("de", Locale.ITALIAN))
        assertNull(Lingue.tradotto("xx", Locale.ITALIAN))
        assertNull(Lingue.tradotto("", Locale.ITALIAN))
        assertEquals("Tedesco — Deutsch", Lingue.componiEtichetta("Tedesco", "Deutsch", "de"))
        assertEquals("Italiano", Lingue.componiEtichetta("Italiano", "italiano", "it"))
        assertEquals("Lojban", Lingue.componiEtichetta(null, "Lojban", "jbo"))
        assertEquals("xx", Lingue.componiEtichetta(null, null, "xx"))
    }

    /**
     * pinned marks a favourite; quando fills the entry's last field, which the SOLO_QUI view
     * compares against a sync time.
     */
    private fun voce(term: String, pinned: Boolean = false, quando: String = "", vararg varianti: String) =
        UserDictionary.Entry(term, "", "", 0, varianti.toMutableList(), "manual", pinned, quando)

    @Test
    fun filtroDizionarioRicercaVisteOrdineESezioni() {
        // Città is stamped after the sync instant, Roma exactly at it and Èlite before it; Zara
        // has no stamp and 3d an unreadable one.
        val sync = "2026-03-10T12:00:00+00:00"
        val citta = voce("Città", quando = "2026-03-11T08:00:00Z", varianti = arrayOf("sitta"))
        val roma = voce("Roma", pinned = true, quando = sync)
        val elite = voce("Èlite", quando = "2026-03-09T08:00:00Z")
        val zara = voce("Zara")
        val tred = voce("3d", quando = "illeggibile")
        val voci = listOf(zara, elite, citta, roma, tred)

        // Search ignores case, accents and outer spaces and also matches variants such as sitta; a
        // blank query returns every entry in its original order.
        assertEquals(listOf(citta), FiltroDizionario.filtra(voci, " CITTA "))
        assertEquals(listOf(citta), FiltroDizionario.filtra(voci, "sitt"))
        assertEquals(voci, FiltroDizionario.filtra(voci, " "))
        assertEquals(listOf(roma), FiltroDizionario.filtra(voci, "", FiltroDizionario.Vista.PREFERITE))
        assertEquals(emptyList<UserDictionary.Entry>(), FiltroDizionario.filtra(voci, "citta", FiltroDizionario.Vista.PREFERITE))
        // SOLO_QUI keeps only entries stamped after the sync time. With no sync time every entry
        // passes, and an unparsable sync time still keeps entries that have valid stamps.
        assertEquals(listOf(citta), FiltroDizionario.filtra(voci, "", FiltroDizionario.Vista.SOLO_QUI, sync))
        assertEquals(voci, FiltroDizionario.filtra(voci, "", FiltroDizionario.Vista.SOLO_QUI, ""))
        assertEquals(listOf(elite, citta), FiltroDizionario.filtra(listOf(elite, citta), "", FiltroDizionario.Vista.SOLO_QUI, "ieri"))

        // Pinned entries come first, then terms starting with a digit, then letters in
        // accent-folded order. conSezioni adds a star header for pinned entries, # for digits and
        // one letter per initial, so Èlite falls under E.
        val ordinate = FiltroDizionario.ordina(voci)
        assertEquals(listOf(roma, tred, citta, elite, zara), ordinate)
        assertEquals(listOf("★", "Roma", "#", "3d", "C", "Città", "E", "Èlite", "Z", "Zara"),
            FiltroDizionario.conSezioni(ordinate).map {
                when (it) {
                    is FiltroDizionario.Elemento.Sezione -> it.etichetta
                    is FiltroDizionario.Elemento.Voce -> it.entry.term
                }
            })
    }

    @Test
    fun accessibilitaPassoESblocco() {
        val p = PermessoAccessibilita
        // In these cases ATTIVA comes back whenever the first flag is false or the second is true,
        // SBLOCCA when only the third is false, and FATTO when it is true.
        assertEquals(PermessoAccessibilita.Passo.FATTO, p.passo(true, false, true))
        assertEquals(PermessoAccessibilita.Passo.SBLOCCA, p.passo(true, false, false))
        assertEquals(PermessoAccessibilita.Passo.ATTIVA, p.passo(true, true, false))
        assertEquals(PermessoAccessibilita.Passo.ATTIVA, p.passo(false, false, false))

        // The restricted-settings unlock is needed from SDK 33 upward for an unknown installer and
        // for org.fdroid.fdroid, but not for com.android.vending, even with spaces around it, nor
        // for com.android.shell.
        assertFalse(p.serveSbloccoRestrizioni(null, 32))
        assertTrue(p.serveSbloccoRestrizioni(null, 33))
        assertTrue(p.serveSbloccoRestrizioni("org.fdroid.fdroid", 35))
        assertFalse(p.serveSbloccoRestrizioni(" com.android.vending ", 35))
        assertFalse(p.serveSbloccoRestrizioni("com.android.shell", 35))
    }
}
