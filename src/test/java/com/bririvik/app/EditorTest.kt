/*
 * Checks the editor screen in the three modes chosen by the "modo" extra. The first holds
 * shortcuts written as "trigger = text" lines. The second corrects the last dictation, learning
 * only changes beyond grammar. The third lists learned corrections with a button that forgets them
 * all.
 */
package com.bririvik.app

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EditorTest : Banco() {

    /**
     * Each call builds a new activity, so a mode can be reopened to check what was saved.
     */
    private fun editor(modo: String) = Robolectric.buildActivity(EditorActivity::class.java,
        android.content.Intent(app, EditorActivity::class.java).putExtra("modo", modo)).setup().get()

    private fun premi(a: EditorActivity, testo: String? = null) {
        testo?.let { a.findViewById<EditText>(R.id.editor_campo).setText(it) }
        a.findViewById<TextView>(R.id.editor_azione).performClick()
    }

    @Test
    fun scorciatoieSalvateERilette() {
        val a = editor(EditorActivity.SCORCIATOIE)
        premi(a, "senza uguale")
        assertEquals("Nessuna scorciatoia valida (serve: attivazione = testo)", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // Within a line the typed "\n" becomes a newline inside the snippet, while real newlines
        // separate entries and the blank line is skipped. Saving closes the screen.
        premi(a, "firma = Anna Rossi\\nRoma\n\nindirizzo = via Po 3")
        assertTrue(a.isFinishing)
        assertEquals(listOf(Snippets.Snippet("firma", "Anna Rossi\nRoma"), Snippets.Snippet("indirizzo", "via Po 3")), Snippets.load(app))
        val riaperto = editor(EditorActivity.SCORCIATOIE)
        // Reopening writes newlines back as "\n" and drops the blank line.
        assertEquals("firma = Anna Rossi\\nRoma\nindirizzo = via Po 3", riaperto.findViewById<EditText>(R.id.editor_campo).text.toString())
        // A line with no "=" is refused, so the two stored snippets survive.
        premi(riaperto, "firma Anna")
        assertEquals(2, Snippets.load(app).size)
    }

    @Test
    fun apprendeDallUltimaDettaturaEDimentica() {
        Prefs.setLastTranscription(app, "ho installato kubernetis per due porta")
        val solo = editor(EditorActivity.ULTIMA)
        assertEquals("ho installato kubernetis per due porta", solo.findViewById<EditText>(R.id.editor_campo).text.toString())
        // "porta" to "porte" is only grammar, so a toast says so and nothing is learned.
        premi(solo, "ho installato kubernetis per due porte")
        assertEquals("Solo correzioni grammaticali: le gestisce già l’AI, niente da memorizzare", ShadowToast.getTextOfLatestToast())
        assertTrue(UserDictionary.learnedCorrections(app).isEmpty())

        val ultima = editor(EditorActivity.ULTIMA)
        // A changed word is learned from the old spelling to the new, and the last transcription
        // is replaced by the edited text.
        premi(ultima, "ho installato Kubernetes per due porta")
        assertEquals("Appresi: Kubernetes", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("kubernetis" to "Kubernetes"), UserDictionary.learnedCorrections(app))
        assertEquals("ho installato Kubernetes per due porta", Prefs.lastTranscription(app))
        assertTrue(ultima.isFinishing)

        val imparate = editor(EditorActivity.IMPARATE)
        val lista = imparate.findViewById<TextView>(R.id.editor_lista)
        // Each entry is listed as original, arrow, correction, with two spaces on each side of the
        // arrow.
        assertEquals("kubernetis  →  Kubernetes", lista.text.toString())
        // The quiet action forgets every correction, shows the empty text and then disables
        // itself.
        imparate.findViewById<TextView>(R.id.editor_azione_quieta).performClick()
        assertTrue(UserDictionary.learnedCorrections(app).isEmpty())
        assertEquals(app.getString(R.string.learned_empty), lista.text.toString())
        assertFalse(imparate.findViewById<TextView>(R.id.editor_azione_quieta).isEnabled)
    }
}
