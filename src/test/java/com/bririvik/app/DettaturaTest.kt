/*
 * Runs whole dictation sessions. The fake microphone plays a syllable-like tone, the bubble is
 * tapped to start and stop, and the fake backend's transcript lands in the focused field, the
 * clipboard or a toast. Further cases cover restarting the recorder, Rubinetto with no token or
 * when refused, and voice correction of a selected word. Learning from a manual edit is covered
 * too, either at once or through a question stored until the bubble returns.
 */
package com.bririvik.app

import android.content.ClipboardManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bririvik.stub.BackendFinto
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class DettaturaTest : Banco() {

    /**
     * The microphone is set after the service starts. The first tap starts recording and a real
     * sleep of the speech length plus 300 ms lets the recorder thread read. The second tap stops
     * it, then this waits until both the correction work and correction mode are over.
     */
    private fun detta(secondi: Double): DictationService {
        val svc = Robolectric.buildService(DictationService::class.java).create().startCommand(0, 1).get()
        microfono(secondi)
        BubbleOverlay.current!!.vista.performClick()
        Thread.sleep((secondi * 1000).toLong() + 300)
        BubbleOverlay.current!!.vista.performClick()
        aspetta { !svc.correggendo && !svc.modoCorrezione }
        return svc
    }

    /** L'utente riscrive il campo, il servizio di accessibilita' lo vede, poi 1500 ms senza scrivere. */
    private fun correggiAMano(nodo: AccessibilityNodeInfo, testo: String) {
        nodo.text = testo
        KeyboardWatcherService.instance!!.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED))
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
    }

    @Test
    fun ilRegistratoreRiavviatoRestituisceSoloLaNuovaRegistrazione() {
        var letti = 0
        // The callback counts bytes. microfono yields seconds × SAMPLE_RATE × 2 bytes, so 0.5 s is
        // 16000 bytes and 0.25 s is 8000, and stop returns only the second recording.
        val rec = Recorder { _, n -> letti += n }
        microfono(0.5); rec.start(); aspetta { letti >= 16000 }
        assertEquals(16000, rec.stop().size)
        letti = 0
        microfono(0.25); rec.start(); aspetta { letti >= 8000 }
        assertEquals(8000, rec.stop().size)
    }

    @Test
    fun dettaturaDalFileFinisceNelCampo() {
        accedi()
        // With "rubinetto" off, the recorded audio goes the other way, and the text arrives
        // capitalized with a period after the existing "Scrivo: ".
        Prefs.sp(app).edit().putBoolean("rubinetto", false).commit()
        val nodo = campo("Scrivo: ")
        BackendFinto.trascrizione = "secondo giro"
        detta(1.0)
        assertEquals("Scrivo: Secondo giro.", nodo.text.toString())
    }

    @Test
    fun dettaturaInStreamingRipulitaNelCampoPoiQuotaEsaurita() {
        accedi()
        UserDictionary.imparaApprovata(app, "gianluga", "Gianluca")
        Snippets.save(app, listOf(Snippets.Snippet("firma", "Anna Rossi")))
        val nodo = campo()
        BackendFinto.trascrizione = "ehm scrivo a gianluga alle ventitre e trenta firma ehm"
        detta(1.0)
        // Fillers are removed, the approved learning applied, "ventitre e trenta" written as 23:30
        // and the "firma" snippet expanded.
        assertEquals("scrivo a Gianluca alle 23:30 Anna Rossi.", nodo.text.toString())
        // The log line shows that audio went through the rubinetto path.
        assertTrue(ShadowLog.getLogsForTag("BririVik").any { it.msg.startsWith("[RUBINETTO]") && "di audio" in it.msg })

        // A word limit of 1 makes the next dictation exceed the quota; a toast asks for a
        // subscription and the field keeps its previous text.
        BackendFinto.limiteParole = 1
        detta(1.0)
        assertEquals(app.getString(R.string.quota_serve_abbonamento), ShadowToast.getTextOfLatestToast())
        assertEquals("scrivo a Gianluca alle 23:30 Anna Rossi.", nodo.text.toString())
    }

    @Test
    fun senzaCampoIlTestoVaNegliAppunti() {
        accedi()
        detta(1.0)
        // With no focused field, the text is copied to the clipboard and a toast says so.
        assertEquals("Testo copiato negli appunti: incolla a mano", ShadowToast.getTextOfLatestToast())
        assertEquals("Questa è una prova di dettatura.",
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun registrazioneSottoUnQuartoDiSecondo() {
        accedi()
        val nodo = campo("Ciao")
        // 0.1 s is under the quarter-second minimum, so a toast appears and the field is
        // unchanged.
        detta(0.1)
        assertEquals("Registrazione troppo breve", ShadowToast.getTextOfLatestToast())
        assertEquals("Ciao", nodo.text.toString())
    }

    @Test
    fun soloEsitazioniDiceNessunParlato() {
        accedi()
        // With proofreading off, a transcript of hesitations only still yields "no speech" and
        // leaves the field alone.
        Prefs.setProofreadEnabled(app, false)
        val nodo = campo("Ciao")
        BackendFinto.trascrizione = "ehm, uhm"
        detta(1.0)
        assertEquals("Nessun parlato rilevato", ShadowToast.getTextOfLatestToast())
        assertEquals("Ciao", nodo.text.toString())
    }

    @Test
    fun rubinettoSenzaGettoneORifiutatoNonDaTesto() {
        // When the provider returns no destination, chiudi gives null and guasto records the
        // reason.
        val senza = Rubinetto({ null })
        assertNull(senza.chiudi())
        assertEquals("niente gettone", senza.guasto)
        // The fake backend answers this destination with HTTP 401, so no text comes back and
        // guasto keeps the status.
        val rifiutato = Rubinetto({ Rubinetto.Destinazione("http://127.0.0.1:${BackendFinto.porta}/sync/v1/trascrivi", emptyMap(), JSONObject()) })
        rifiutato.aggiungi(ByteArray(3200), 3200)
        assertNull(rifiutato.chiudi())
        assertTrue(rifiutato.guasto!!.startsWith("HTTP 401"))
    }

    @Test
    fun correzioneVocaleSostituisceLaParolaSelezionata() {
        accedi()
        // Selection 3..7 is the first "gato"; dictating with a selection replaces only that word.
        val nodo = campo("Il gato nero e il gato bianco", 3, 7)
        BackendFinto.trascrizione = "gatto"
        detta(1.0)
        assertEquals("Il gatto nero e il gato bianco", nodo.text.toString())
    }

    @Test
    fun unaModificaAffidabileSiImparaDaSola() {
        accedi()
        val nodo = campo()
        BackendFinto.trascrizione = "ho scritto a gianluga ieri"
        detta(1.0)
        // The edit of gianluga to Gianluca is learned without asking, and a label confirms it over
        // other apps.
        correggiAMano(nodo, "Ho scritto a Gianluca ieri.")
        aspetta { UserDictionary.learnedCorrections(app)["gianluga"] == "Gianluca" }
        aspetta { scritta("Imparato: Gianluca. Non li sbaglio piu'.") != null }
    }

    @Test
    fun unaParolaComuneSiChiedeQuandoTornaLaBolla() {
        accedi()
        val nodo = campo()
        BackendFinto.trascrizione = "ho visto mattina ieri"
        // Here the service is stopped before the edit, so the question about mattina to Martina is
        // kept in preferences. A new service start shows it and clears the stored one.
        detta(1.0).cleanupAndStop()
        correggiAMano(nodo, "Ho visto Martina ieri.")
        aspetta { Prefs.domandaInSospeso(app) != null }

        Robolectric.buildService(DictationService::class.java).create().startCommand(0, 1)
        assertNull(Prefs.domandaInSospeso(app))
        scritta("Sì, impara")!!.performClick()
        aspetta { UserDictionary.learnedCorrections(app)["mattina"] == "Martina" }
    }
}
