package com.bririvik.app

import java.util.Locale

/**
 * Decide, dagli eventi del campo di testo, quando chiudere l'osservazione del
 * testo dettato e se l'utente lo ha corretto:
 *  - nuova dettatura → next_dictation_started
 *  - testo del dettato sparito → dictated_text_gone
 *  - l'utente ha smesso di scrivere → user_stopped_typing
 *  - fuoco passato a un altro nodo → no_focused_element
 *  - oltre FINESTRA_MS dall'apertura → observation_window_elapsed
 *
 * Logica pura, verificabile su JVM senza Android.
 */
object OsservatoreCampo {

    const val FINESTRA_MS = 120_000L
    const val PAUSA_MS = 1_500L

    const val FUOCO_PERSO = "no_focused_element"
    const val NIENTE_DA_IMPARARE = "no_changes"
    const val NUOVA_DETTATURA = "next_dictation_started"
    const val PAUSA = "user_stopped_typing"
    const val SCADUTA = "observation_window_elapsed"
    const val TESTO_SPARITO = "dictated_text_gone"

    /** Stato dell'osservazione: testo dettato, nodo del campo, apertura, ultimo testo visto, dettato sparito. */
    data class Osservazione(
        val dettato: String,
        val nodo: Int,
        val apertaMs: Long,
        var ultimo: String = "",
        var svuotato: Boolean = false,
    )

    data class Decisione(
        val aperta: Boolean,
        // "user_stopped_typing" | "dictated_text_gone" | "observation_window_elapsed"
        // | "no_focused_element" | "next_dictation_started" | "no_changes" (niente dettato) | "" (ancora aperta)
        val chiusura: String = "",
        val imparare: Boolean = false,
        val testo: String = "",
        // la chiusura se c'è da imparare, altrimenti "no_changes"; "" se ancora aperta
        val motivo: String = "",
    )

    // Parole funzionali (stopword e testi tipici dei campi): non contano come legame col dettato.
    private val FUNZIONALI = CorrectionGuard.ITALIAN_STOPWORDS + setOf(
        "type", "message", "ask", "search", "to", "the", "your", "here",
        "write", "send", "reply", "enter", "start", "typing",
    )

    /**
     * Splits on anything but letters, digits and apostrophes, lowercased with Locale.ROOT, and
     * drops one-character words: "L'ho visto a Roma" gives {"l'ho", "visto", "roma"}.
     */
    private fun parole(s: String): Set<String> =
        Regex("[\\p{L}\\p{N}']+").findAll(s.lowercase(Locale.ROOT))
            .map { it.value }
            .filter { it.length > 1 }
            .toSet()

    /** Il testo del campo somiglia al dettato? Almeno una parola in comune, tolte le funzionali. */
    fun imparentati(dettato: String, campo: String): Boolean {
        val d = parole(dettato)
        val c = parole(campo)
        if (d.isEmpty() || c.isEmpty()) return false
        // Only content words are compared, unless the dictation has none.
        val dDir = d - FUNZIONALI
        val cDir = c - FUNZIONALI
        return if (dDir.isEmpty()) {
            d.any { it in c } // dettato di sole parole funzionali: basta una parola qualsiasi in comune
        } else {
            dDir.any { it in cDir }
        }
    }

    /** Aggiorna l'osservazione con un evento di testo del campo. */
    fun testoCambiato(oss: Osservazione, campo: String?) {
        when {
            campo == null -> Unit // campo senza testo leggibile: niente segnale
            campo.isBlank() -> oss.svuotato = true // il testo del dettato è stato spazzato via
            // Il campo non ha più legami col dettato: il testo dettato è sparito.
            oss.ultimo.isNotEmpty() && !imparentati(oss.dettato, campo) -> oss.svuotato = true
            else -> {
                // A related text cancels an earlier "gone" signal.
                oss.svuotato = false
                // Only related text is stored here. The first non-blank text is always accepted,
                // because ultimo is still empty.
                oss.ultimo = campo
            }
        }
    }

    /**
     * Decisione sullo stato corrente dell'osservazione. `nuovaDettatura` prevale su tutto;
     * `smessoDiScrivere` segnala che l'utente ha smesso di scrivere.
     */
    fun decidi(
        oss: Osservazione?,
        nodoOra: Int,
        adessoMs: Long,
        nuovaDettatura: Boolean = false,
        smessoDiScrivere: Boolean = false,
    ): Decisione {
        if (oss == null || oss.dettato.isBlank()) {
            // With no observation or a blank dictation, the result is always closed and never
            // learns.
            return Decisione(aperta = false, chiusura = NIENTE_DA_IMPARARE, motivo = NIENTE_DA_IMPARARE)
        }
        // The order sets priority. A new dictation beats everything. Vanished text beats a typing
        // pause, a focus change or a timeout.
        val chiusura = when {
            nuovaDettatura -> NUOVA_DETTATURA
            oss.svuotato -> TESTO_SPARITO
            smessoDiScrivere -> PAUSA
            // A node of 0 never counts as a focus change.
            nodoOra != 0 && nodoOra != oss.nodo -> FUOCO_PERSO
            // Strictly greater, so at exactly FINESTRA_MS the observation stays open.
            adessoMs - oss.apertaMs > FINESTRA_MS -> SCADUTA
            else -> return Decisione(aperta = true)
        }
        // Campo vuoto o uguale al dettato: si chiude senza imparare.
        val testo = oss.ultimo
        // ultimo is not overwritten when the text vanishes, so a dictated_text_gone closure can
        // still learn from the last related text. Differences only in outer whitespace count as no
        // change.
        val imparare = testo.isNotBlank() && testo.trim() != oss.dettato.trim()
        return Decisione(
            aperta = false,
            chiusura = chiusura,
            imparare = imparare,
            testo = if (imparare) testo else "",
            motivo = if (imparare) chiusura else NIENTE_DA_IMPARARE,
        )
    }
}
