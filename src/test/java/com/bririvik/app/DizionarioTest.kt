/*
 * Drives the dictionary screen end to end. Entries are added through a bottom sheet that refuses
 * empty and duplicate words, and their variants are edited. An entry is pinned with the star, and
 * swipe-to-delete is undone from the snackbar. Finally, the changes reach the fake backend after
 * the screen is paused and stopped, and show on a new screen.
 */
package com.bririvik.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DizionarioTest : Banco() {

    /**
     * Reads the local tombstone keys straight from the JSON kept in preferences.
     */
    private fun lapidi() = Lapidi.fromJson(Prefs.sp(app).getString("dictionary_deleted_json", "{}")).keys

    private fun termini() = UserDictionary.load(app).map { it.term }

    @Test
    fun dizionarioAggiungeModificaFissaEliminaESincronizza() {
        accedi()
        val c = Robolectric.buildActivity(DizionarioActivity::class.java).setup()
        val a = c.get()
        val elenco = a.findViewById<RecyclerView>(R.id.elenco)
        // Without a sheet it opens a new one through the add button. Given a sheet, it reuses that
        // one, such as one left open by a refused save or opened by tapping a row.
        fun salva(parola: String, varianti: String = "", foglio: BottomSheetDialog? = null): BottomSheetDialog {
            if (foglio == null) a.findViewById<View>(R.id.btn_aggiungi).performClick()
            val f = ShadowDialog.getLatestDialog() as BottomSheetDialog
            f.findViewById<EditText>(R.id.campo_parola)!!.setText(parola)
            f.findViewById<EditText>(R.id.campo_varianti)!!.setText(varianti)
            f.findViewById<View>(R.id.btn_salva)!!.performClick()
            return f
        }
        fun riga(termine: String): View {
            // The 100 ms idle lets the list lay out its rows, which are then matched by their term
            // text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return (0 until elenco.childCount).map { elenco.getChildAt(it) }
                .first { it.findViewById<TextView?>(R.id.termine)?.text == termine }
        }
        // Sends a left-to-right drag across the row, from x = 10 to 5 px short of the right edge,
        // in 20 ms steps. It lifts at 120 ms, then idles 2 s so the swipe can finish.
        fun scorri(termine: String) {
            val r = riga(termine)
            val y = r.top + r.height / 2f
            val t = SystemClock.uptimeMillis()
            val xs = listOf(10f, 40f, 120f, elenco.width * 0.6f, elenco.width - 5f)
            xs.forEachIndexed { i, x ->
                val azione = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
                elenco.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, azione, x, y, 0))
            }
            elenco.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, xs.last(), y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }

        // An empty word shows a toast and keeps the sheet open, and that same sheet is then saved.
        val vuoto = salva("")
        assertEquals(a.getString(R.string.diz_serve_parola), ShadowToast.getTextOfLatestToast())
        assertTrue(vuoto.isShowing)
        // Variants are split on commas, with the blank item and the term itself dropped, which
        // leaves only "brivik".
        salva("Bririvik", "brivik, , Bririvik", vuoto)
        assertFalse(vuoto.isShowing)
        salva("Sonoro")
        // Duplicates are matched case-insensitively, and the sheet stays open.
        val doppione = salva("bririvik")
        assertEquals(a.getString(R.string.diz_gia_presente, "bririvik"), ShadowToast.getTextOfLatestToast())
        assertTrue(doppione.isShowing)
        doppione.dismiss()
        assertEquals(listOf("Bririvik", "Sonoro"), termini())

        riga("Bririvik").performClick()
        val modifica = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("brivik", modifica.findViewById<EditText>(R.id.campo_varianti)!!.text.toString())
        salva("Bririvik", "brivik, birivik", modifica)
        assertEquals(listOf("brivik", "birivik"), UserDictionary.load(app).first().variants)

        riga("Sonoro").findViewById<View>(R.id.stella).performClick()
        // Pinning moves Sonoro to the top of the stored list.
        assertEquals(listOf("Sonoro", "Bririvik"), termini())
        assertTrue(UserDictionary.load(app).first().pinned)

        // A swipe deletes the entry and records a lowercase tombstone. Undo restores the entry and
        // removes the tombstone, and the second swipe deletes it again.
        scorri("Sonoro")
        assertEquals(listOf("Bririvik"), termini())
        assertEquals(setOf("sonoro"), lapidi())
        a.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(setOf("Sonoro", "Bririvik"), termini().toSet())
        assertEquals(emptySet<String>(), lapidi())
        scorri("Sonoro")
        assertEquals(listOf("Bririvik"), termini())

        // Pausing and stopping the screen is expected to upload the changes; the test polls the
        // server until the deletion and the remaining term appear.
        c.pause().stop()
        val sessione = CloudSyncManager.ensureSession(app)
        aspetta { CloudSync.pullDictionaryFull(sessione).let { (voci, cancellate) ->
            voci.map { it.term } == listOf("Bririvik") && "sonoro" in cancellate } }

        val nuova = Robolectric.buildActivity(DizionarioActivity::class.java).setup().get()
        // A fresh screen shows the singular count for its one entry.
        assertEquals(nuova.resources.getQuantityString(R.plurals.diz_conteggio, 1, 1),
            nuova.findViewById<TextView>(R.id.conteggio).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val lista = nuova.findViewById<RecyclerView>(R.id.elenco)
        assertTrue((0 until lista.childCount).any { lista.getChildAt(it).findViewById<TextView?>(R.id.termine)?.text == "Bririvik" })
    }
}
