package com.bririvik.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Inserisce il testo nel campo in uso. Strategia a livelli:
 *  1. commit tramite la tastiera, se disponibile.
 *  2. setText() via AccessibilityNodeInfo sul campo a fuoco, poi Incolla.
 *  3. Appunti come ripiego: il testo resta negli appunti.
 */
object TextInserter {

    /** Una fotografia del campo (testo + selezione corrente) per la revisione. */
    data class FieldSnapshot(val text: String, val selStart: Int, val selEnd: Int) {
        /**
         * This is empty for a collapsed, reversed or out-of-range selection. For example, text
         * "ciao" with 1..3 gives "ia".
         */
        val selection: String
            get() = if (selStart >= 0 && selStart < selEnd && selEnd <= text.length)
                text.substring(selStart, selEnd) else ""
    }

    /** Punto di partenza della revisione: cattura il testo del campo e il cursore. */
    fun snapshot(): FieldSnapshot? {
        val node = KeyboardWatcherService.instance?.focusedEditableNode() ?: return null
        return try {
            // When the hint is showing, the text is "" but the raw selection is kept, so selection
            // falls back to "".
            FieldSnapshot(realText(node), node.textSelectionStart, node.textSelectionEnd)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sostituisce UNA occorrenza del testo sbagliato con quello corretto, nel
     * campo attuale. La occorrenza vincente è quella in [preferStart]/[preferEnd],
     * se lì c'è davvero [wrong]. Ripiego: l'ultima occorrenza.
     * Ritorna true solo se ha davvero sostituito.
     */
    fun replace(wrong: String, right: String, preferStart: Int = -1, preferEnd: Int = -1): Boolean {
        if (wrong.isEmpty()) return false
        val node = KeyboardWatcherService.instance?.focusedEditableNode() ?: return false
        return try {
            val full = realText(node)
            if (full.isEmpty()) return false
            val idx = posizioneDaSostituire(full, wrong, preferStart, preferEnd)
            if (idx < 0) return false
            // For example, "il gato nero" with wrong "gato", right "gatto" and idx 3 gives "il
            // gatto nero".
            val news = full.substring(0, idx) + right + full.substring(idx + wrong.length)
            val set = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, news)
            }
            if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, set)) return false
            // The caret goes just after the replacement: 3 + 5 = 8 in the example above.
            val caret = idx + right.length
            val sel = Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, caret)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, caret)
            }
            // A failed cursor move does not change the result, which depends only on setting the
            // text.
            node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, sel)
            true
        } catch (e: Exception) {
            Log.w("BririVik", "sostituzione fallita: ${e.message}")
            false
        }
    }

    /**
     * Dove, nel testo attuale, sta l'occorrenza giusta di [wrong] da correggere.
     * Se in [preferStart]/[preferEnd] c'è davvero [wrong], quella è la posizione
     * vincente. Altrimenti ripiego sull'ultima occorrenza.
     * Pura, quindi testabile senza toccare Android.
     */
    fun posizioneDaSostituire(testo: String, wrong: String, preferStart: Int, preferEnd: Int): Int {
        if (wrong.isEmpty() || testo.isEmpty()) return -1
        // The preferred range must be non-empty, lie inside the text and hold exactly wrong. For
        // example, in "a b a" with wrong "a", 0..1 gives 0, while 1..2 falls back to 4.
        if (preferStart in 0 until preferEnd && preferEnd <= testo.length &&
            testo.substring(preferStart, preferEnd) == wrong
        ) {
            return preferStart
        }
        return testo.lastIndexOf(wrong)
    }

    /** Ritorna true se ha inserito direttamente, false se ha usato gli appunti. */
    fun insert(ctx: Context, text: String): Boolean {
        val svc = KeyboardWatcherService.instance

        // Canale tastiera: niente appunti.
        if (svc?.commitViaTastiera(text) == true) return true

        // Prova a scrivere via Accessibility sul campo a fuoco, poi a incollare.
        val field = svc?.focusedEditableNode()
        if (field != null) {
            if (trySetText(field, text)) return true
            if (tryPaste(ctx, field, text)) return true
        }

        // Ripiego: appunti.
        copyToClipboard(ctx, text)
        Log.w("BririVik", "[INSERIMENTO] finito negli appunti (campo trovato=${field != null}, app=${KeyboardWatcherService.pacchettoAttivo})")
        return false
    }

    // ---- raccordo della giuntura --------------------------------------------
    /**
     * Il pezzo di spazio da frapporre tra quello che c'era scritto e ciò che
     * stiamo per inserire: vuoto se il testo precedente finisce già con uno
     * spazio o è vuoto, altrimenti uno spazio.
     */
    fun raccordo(prima: String?): String = when {
        // For example, null or "" give "", "ciao " gives "" and "ciao" gives " ", so at most one
        // space is added.
        prima.isNullOrEmpty() -> ""
        prima.last().isWhitespace() -> ""
        else -> " "
    }

    /**
     * Testo VERO del campo: niente di quello che non è scritto.
     * Restituisce "" se il campo mostra il suggerimento, se il testo coincide
     * con l'hint, o se il campo non ha cursore.
     */
    private fun realText(node: AccessibilityNodeInfo): String {
        // Se Android dichiara che quello che legge è il suggerimento, è chiuso il discorso.
        if (node.isShowingHintText) return ""

        val text = node.text?.toString() ?: return ""
        val hint = node.hintText?.toString().orEmpty()
        if (text.isEmpty()) return ""
        // Match esatto con l'hint, non substring.
        if (text == hint) return ""
        // Senza cursore (selezione -1, -1) il campo non si considera scritto.
        if (node.textSelectionStart == -1 && node.textSelectionEnd == -1) return ""
        return text
    }

    private fun trySetText(node: AccessibilityNodeInfo, text: String): Boolean {
        return try {
            val selStart = node.textSelectionStart
            val selEnd = node.textSelectionEnd
            val existing = realText(node)
            val rawText = node.text?.toString() ?: ""
            Log.d(
                "BririVik",
                "insert: raw='${rawText.take(30)}' sel=$selStart/$selEnd -> existing=${existing.length} char"
            )

            // Se i valori di selezione non sono validi, usa inserimento trailing
            val safeEnd = if (selEnd < 0 || selEnd > existing.length) existing.length else selEnd
            val safeStart = if (selStart < 0 || selStart > safeEnd) safeEnd else selStart

            val before = existing.substring(0, safeStart)
            val after = existing.substring(safeEnd)
            // Spacing depends only on the text before the cursor, and nothing is added after the
            // inserted text. For example, before "ciao" with text "mondo" gives "ciao mondo".
            val raccordo = raccordo(before)
            // Any selected text is replaced by the insertion.
            val merged = before + raccordo + text + after

            val args = Bundle().apply {
                putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    merged
                )
            }
            val ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)

            // Dopo setText, sposta il cursore al termine dell'inserimento
            if (ok) {
                // This is the end of the inserted part, not of the field: 10 for "ciao mondo",
                // with any text after it kept.
                val insertEnd = (before + raccordo + text).length
                val selArgs = Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, insertEnd)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, insertEnd)
                }
                node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selArgs)
            }
            
            ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The text stays on the clipboard even if the paste succeeds. The result is whatever
     * ACTION_PASTE reports.
     */
    private fun tryPaste(ctx: Context, node: AccessibilityNodeInfo, text: String): Boolean =
        try {
            copyToClipboard(ctx, text)
            node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        } catch (_: Exception) {
            false
        }

    private fun copyToClipboard(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("BririVik", text))
    }
}
