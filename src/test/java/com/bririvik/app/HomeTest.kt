/*
 * Drives the launcher activity under Robolectric against BackendFinto with a 500-word limit, after
 * accedi() has run, one three-word correction has been recorded and one dictionary entry has been
 * saved. It then reads the home screen's status, dictionary count and preview, and the plan card,
 * whose numbers come from those three words. Each row and the settings button must start the
 * expected activity, with the expected "modo" extra on each row. The switches must write their
 * preferences and show or hide the style box.
 */
package com.bririvik.app

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririvik.stub.BackendFinto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class HomeTest : Banco() {

    @Test
    fun homeMostraPianoEApreLeSchermate() {
        BackendFinto.limiteParole = 500
        accedi()
        // Correcting three words is what makes the plan card below show 497 remaining, which is
        // 500 minus 3, and a consumption of 3 of 500.
        CloudSyncManager.correggiTesto(app, "uno due tre", 1.0, "", "it", "", "", "", "", false, "normale", false, "", "same")
        UserDictionary.save(app, listOf(UserDictionary.Entry("Bririvik", "", "", 0, mutableListOf(), "manual", false, "")))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        campo()

        // The class is taken from the launch intent rather than named directly, so the
        // MainActivity assertion also proves that the home screen is the app's launcher entry.
        val lancio = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(lancio.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(classe, lancio).setup().get()
        assertTrue(home is MainActivity)
        fun <T : View> v(id: Int) = home.findViewById<T>(id)

        assertEquals(app.getString(R.string.home_pronto), v<TextView>(R.id.testo_stato).text.toString())
        assertEquals("1", v<TextView>(R.id.conta_dizionario).text.toString())
        assertEquals("Bririvik", v<TextView>(R.id.anteprima_dizionario).text.toString())
        // The plan card appears later than the rest of the screen, so the test waits on it with
        // aspetta before reading the plan name and numbers.
        aspetta { v<View>(R.id.card_piano).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.piano_free), v<TextView>(R.id.piano_nome).text.toString())
        assertEquals("497", v<TextView>(R.id.piano_numero).text.toString())
        assertEquals(app.getString(R.string.piano_parole, 3, 500), v<TextView>(R.id.piano_consumo).text.toString())

        // A null mode marks the dictionary row, which opens DizionarioActivity; every other row
        // opens EditorActivity with that mode as "modo". nextStartedActivity consumes each intent,
        // so each loop pass sees only the one its own click produced.
        val righe = listOf(R.id.riga_dizionario to null, R.id.riga_scorciatoie to EditorActivity.SCORCIATOIE,
            R.id.riga_imparate to EditorActivity.IMPARATE, R.id.riga_apprendi to EditorActivity.ULTIMA)
        for ((riga, modo) in righe) {
            v<View>(riga).performClick()
            val aperta = shadowOf(home).nextStartedActivity
            assertEquals(if (modo == null) DizionarioActivity::class.java.name else EditorActivity::class.java.name,
                aperta.component!!.className)
            assertEquals(modo, aperta.getStringExtra("modo"))
        }
        v<View>(R.id.btn_impostazioni).performClick()
        assertEquals(ImpostazioniActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // The style box is checked after each switch: hidden once proofreading is turned off,
        // visible again once sounds are turned on.
        v<View>(R.id.switch_proofread).performClick()
        assertFalse(Prefs.proofreadEnabled(app))
        assertEquals(View.GONE, v<View>(R.id.box_stili).visibility)
        v<View>(R.id.switch_suoni).performClick()
        assertTrue(Prefs.suoniAbilitati(app))
        assertEquals(View.VISIBLE, v<View>(R.id.box_stili).visibility)
        // Chips are found by their tag, and a single click must both store the style and mark that
        // chip as selected.
        val chip = v<ViewGroup>(R.id.fila_stili).findViewWithTag<View>("goccia")
        chip.performClick()
        assertEquals("goccia", Prefs.suonoStile(app))
        assertTrue(chip.isSelected)
    }
}
