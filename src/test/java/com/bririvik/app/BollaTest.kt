/*
 * Checks the floating bubble. A long press opens a quick window whose choices change the language
 * and the register stored for the active app. The bubble width follows the size preference. The
 * bubble also appears when the accessibility watcher sees a keyboard over a focused field, and is
 * removed some time after the keyboard goes away.
 */
package com.bririvik.app

import android.view.View
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class BollaTest : Banco() {

    @Test
    fun finestraRapidaCambiaLinguaERegistroDellAppETagliaDellaBolla() {
        Prefs.setLingueRapide(app, listOf("it", "en"))
        // The register picked below is stored for this package, which is why later assertions read
        // it back by package name.
        KeyboardWatcherService.pacchettoAttivo = "com.example.note"
        // The test relies on the started dictation service to publish its bubble in
        // BubbleOverlay.current.
        Robolectric.buildService(DictationService::class.java).create().startCommand(0, 1)
        val bolla = BubbleOverlay.current!!

        bolla.vista.performLongClick()
        scritta(Lingue.nome(app, "en"))!!.performClick()
        assertEquals("en", Prefs.language(app))
        // Picking a language closes the quick window, so its "Lingua" label is no longer shown.
        assertNull(scritta("Lingua"))

        bolla.vista.performLongClick()
        scritta("Registro")!!.performClick()
        scritta("Email")!!.performClick()
        assertEquals("email", RegistroScrittura.codiceAttivo(app, KeyboardWatcherService.pacchettoAttivo))
        bolla.vista.performLongClick()
        scritta("Registro")!!.performClick()
        scritta("Automatico")!!.performClick()
        assertEquals("", Prefs.registroApp(app, "com.example.note"))

        // The default size gives a 72 px wide bubble, and "grande" gives 92 px once aggiornaTaglia
        // re-reads the preference.
        assertEquals(72, bolla.vista.layoutParams.width)
        Prefs.setTagliaBolla(app, "grande")
        bolla.aggiornaTaglia()
        assertEquals(92, bolla.vista.layoutParams.width)
    }

    @Test
    fun laTastieraPortaLaBollaEAndandoViaLaToglieDopoUnPo() {
        // Text "Ciao gente" with selection 5..10 selects "gente", which is what the first insert
        // replaces, giving "Ciao mondo".
        val nodo = campo("Ciao gente", 5, 10)
        val kws = KeyboardWatcherService.instance!!
        // The windows-changed event lets the watcher see the input-method window set up by campo,
        // record the focused app's package and start DictationService.
        kws.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        assertEquals("com.whatsapp", KeyboardWatcherService.pacchettoAttivo)
        val avvio = shadowOf(app).nextStartedService
        assertEquals(DictationService::class.java.name, avvio.component!!.className)
        val svc = Robolectric.buildService(DictationService::class.java, avvio).create().startCommand(0, 1).get()
        assertTrue(BubbleOverlay.current!!.vista.isVisible)
        val impostazioni = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup().get()
        // With the accessibility service connected, the settings screen is expected to hide its
        // accessibility row.
        assertEquals(View.GONE, impostazioni.findViewById<View>(R.id.riga_access).visibility)

        assertTrue(TextInserter.insert(svc, "mondo"))
        assertEquals("Ciao mondo", nodo.text.toString())
        // When the field's text equals its hint text, the insert replaces all of it instead of
        // splicing, leaving just "ecco".
        nodo.hintText = "Ciao mondo"
        assertTrue(TextInserter.insert(svc, "ecco"))
        assertEquals("ecco", nodo.text.toString())

        // An empty window list stands for the keyboard having closed.
        shadowOf(kws).setWindows(emptyList())
        kws.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        // After 1 s the bubble is still there, and after 2.5 s in total it is gone and the service
        // has stopped itself, so the removal delay lies between these bounds.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(BubbleOverlay.current!!.vista.isVisible)
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertNull(BubbleOverlay.current)
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
