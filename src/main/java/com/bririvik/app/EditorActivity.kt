/*
 * Shows one editing screen whose views are reused for three modes, chosen by the `modo` extra that
 * `apri` sets. onCreate fills the title, text and button listeners for the chosen mode. In
 * shortcuts mode, the field text is parsed into `Snippets` and saved. The learned mode lists the
 * stored corrections and can clear them. The last-dictation mode compares the saved transcription
 * with the user's edit to learn corrections, then pushes the dictionary to the cloud when logged
 * in.
 */
package com.bririvik.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Scorciatoie, correzioni apprese e ultima dettatura in un'unica schermata: il modo
 * arriva dall'extra `modo`.
 */
class EditorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        Pressione.applicaOvunque(window.decorView)
        Bordi.applica(findViewById(R.id.testa), findViewById(R.id.root_scroll))

        findViewById<ImageButton>(R.id.btn_indietro).setOnClickListener { finish() }

        val titolo = findViewById<TextView>(R.id.editor_titolo)
        val spiega = findViewById<TextView>(R.id.editor_spiega)
        val campo = findViewById<EditText>(R.id.editor_campo)
        val lista = findViewById<TextView>(R.id.editor_lista)
        val azione = findViewById<TextView>(R.id.editor_azione)
        val dimentica = findViewById<Button>(R.id.editor_azione_quieta)

        // Any extra other than IMPARATE or ULTIMA, including SCORCIATOIE or a missing one, opens
        // the shortcuts editor through the else branch.
        when (intent.getStringExtra(EXTRA)) {
            IMPARATE -> {
                titolo.setText(R.string.label_learned)
                spiega.setText(R.string.learned_desc)
                // The learned mode is read-only: the field and main action are hidden, and only
                // the list and the quiet forget button show.
                campo.visibility = View.GONE
                lista.visibility = View.VISIBLE
                azione.visibility = View.GONE
                dimentica.visibility = View.VISIBLE
                dimentica.setText(R.string.btn_forget)
                dimentica.setOnClickListener { dimenticaTutte(lista, dimentica) }
                mostraImparate(lista, dimentica)
            }
            ULTIMA -> {
                titolo.setText(R.string.voce_apprendi)
                spiega.setText(R.string.last_desc)
                campo.setText(Prefs.lastTranscription(this))
                azione.setText(R.string.btn_learn)
                azione.setOnClickListener { apprendi(campo.text.toString()) }
            }
            else -> {
                titolo.setText(R.string.label_snippets)
                spiega.setText(R.string.hint_snippets)
                campo.setText(Snippets.aTesto(Snippets.load(this)))
                azione.setText(R.string.btn_salva)
                azione.setOnClickListener { salvaScorciatoie(campo.text.toString()) }
            }
        }
    }

    private fun salvaScorciatoie(testo: String) {
        // Each line of the field is parsed separately; the error toast expects lines in the form
        // "activation = text".
        val lista = Snippets.daTesto(testo.lines())
        // Text with no valid line keeps the saved shortcuts; only an empty field clears them.
        if (lista.isNotEmpty() || testo.isBlank()) Snippets.save(this, lista)
        Toast.makeText(
            this,
            if (lista.isEmpty()) "Nessuna scorciatoia valida (serve: attivazione = testo)"
            else "Salvate ${lista.size} scorciatoie",
            Toast.LENGTH_SHORT,
        ).show()
        // The screen stays open when nothing valid was parsed, so the user can correct the text
        // without retyping it.
        if (lista.isNotEmpty()) finish()
    }

    private fun mostraImparate(lista: TextView, dimentica: Button) {
        val corrette = UserDictionary.learnedCorrections(this)
        lista.text = if (corrette.isEmpty()) getString(R.string.learned_empty)
        else corrette.entries.joinToString("\n") { "${it.key}  →  ${it.value}" }
        // With no learned corrections, the forget button is disabled.
        dimentica.isEnabled = corrette.isNotEmpty()
    }

    private fun dimenticaTutte(lista: TextView, dimentica: Button) {
        // The count is read before clearing, because after the clear it would always be zero and
        // the toast could not report how many were forgotten.
        val appreso = UserDictionary.learnedCorrections(this).size
        UserDictionary.clearLearnedCorrections(this)
        mostraImparate(lista, dimentica)
        Toast.makeText(
            this,
            if (appreso > 0) "Dimenticate $appreso correzioni" else "Non c'era nulla da dimenticare",
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun apprendi(corretta: String) {
        val originale = Prefs.lastTranscription(this)
        // Corrections come from comparing the saved last transcription with the trimmed edited
        // text; the result reports the learned pairs and how many grammar-only changes were
        // skipped.
        val r = UserDictionary.learnCorrections(this, originale, corretta.trim())
        // Checks run in order: learned pairs win, then grammar-only edits, then a missing
        // original, else no change.
        val msg = when {
            r.learned.isNotEmpty() -> {
                // The corrected text replaces the saved transcription, so the next visit starts
                // from the corrected version.
                Prefs.setLastTranscription(this, corretta.trim())
                spingiSulCloud()
                "Appresi: " + r.learned.joinToString(", ")
            }
            r.skippedGrammar > 0 ->
                "Solo correzioni grammaticali: le gestisce già l’AI, niente da memorizzare"
            originale.isBlank() ->
                "Nessuna dettatura recente da cui apprendere"
            else -> "Nessuna modifica rilevata"
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        if (r.learned.isNotEmpty()) finish()
    }

    private fun spingiSulCloud() {
        if (!CloudSyncManager.isLoggedIn()) return
        // The application context is captured because the activity finishes right after this call,
        // while the coroutine keeps running.
        val appCtx = applicationContext
        // Sync failures are swallowed, and the scope is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.IO).launch { runCatching { CloudSyncManager.syncDictionary(appCtx) } }
    }

    companion object {
        private const val EXTRA = "modo"
        const val SCORCIATOIE = "scorciatoie"
        const val IMPARATE = "imparate"
        const val ULTIMA = "ultima"

        fun apri(ctx: Context, modo: String) {
            ctx.startActivity(Intent(ctx, EditorActivity::class.java).putExtra(EXTRA, modo))
        }
    }
}
