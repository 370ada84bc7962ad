/*
 * Runs a screen that lists, searches, filters and edits the personal dictionary, keeping the
 * working copy in `voci` and the displayed rows in `elementi`. Every change follows the same path:
 * update `voci`, re-sort it with `FiltroDizionario.ordina`, persist it through `salva`, then
 * rebuild `elementi` and refresh the adapter through `aggiorna`. Adding and editing go through a
 * bottom sheet, swiping a row deletes it with an undo Snackbar, and the star toggles pinning.
 * `salva` raises a flag, and `onStop` reads it to start one background dictionary sync when an
 * account exists.
 */
package com.bririvik.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * DizionarioActivity — il dizionario personale.
 *
 * Lettura e gestione del dizionario: lista alfabetica con separatori di
 * lettera, ricerca, filtri (tutte, fissate, solo qui), aggiungi, modifica,
 * elimina con annulla, fissa.
 *
 * Feature:
 *  - CRUD: aggiungi (FAB), modifica (tap riga), elimina (swipe con
 *    Snackbar Annulla).
 *  - Dopo una modifica, all'uscita il dizionario si sincronizza col cloud
 *    se c'è un account.
 */
class DizionarioActivity : AppCompatActivity() {

    private lateinit var elenco: RecyclerView
    /**
     * Sorted working copy of the dictionary; list positions here are what `elimina` and the edit
     * sheet use as indices.
     */
    private val voci = mutableListOf<UserDictionary.Entry>()
    private lateinit var adattatore: Adattatore

    /** Ricerca corrente: vuota = niente filtro. */
    private var ricerca: String = ""

    /** Vero dopo un salvataggio: in onStop parte la sincronizzazione. */
    private var daSincronizzare = false
    /**
     * Read once in `onCreate`; it decides whether the "solo qui" chip exists and whether rows and
     * counters show that state.
     */
    private var haAccount = false
    /**
     * Filter chosen by the chips. `apriFoglio` and `onSwiped` have a local or parameter with the
     * same name, so this field must be written as `this.vista` inside them.
     */
    private var vista: FiltroDizionario.Vista = FiltroDizionario.Vista.TUTTE
    /**
     * Value read from Prefs once at start and passed to `FiltroDizionario` to decide "solo qui";
     * it is not re-read while the screen is open.
     */
    private var ultimoSync: String = ""
    /**
     * Chip views keyed by filter, so a click can re-select the chips and `aggiorna` can relabel
     * the SOLO_QUI chip with its count.
     */
    private val chipFiltri = mutableMapOf<FiltroDizionario.Vista, TextView>()

    /**
     * Order matters: `voci` and `haAccount` must be loaded before `costruisciFiltri`, and the
     * adapter must exist before the first `aggiorna` calls `notifyDataSetChanged`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dizionario)
        Pressione.applicaOvunque(window.decorView)
        rispettaLeBarre()

        // The loaded list is sorted once here; later edits re-sort after each change so the letter
        // sections stay correct.
        voci += FiltroDizionario.ordina(UserDictionary.load(this))
        ultimoSync = Prefs.ultimoSync(this)
        haAccount = CloudSyncManager.hasAccount(this)

        elenco = findViewById(R.id.elenco)
        elenco.layoutManager = LinearLayoutManager(this)
        adattatore = Adattatore()
        elenco.adapter = adattatore

        // Swipe → elimina con annulla
        ItemTouchHelper(ScorriPerEliminare()).attachToRecyclerView(elenco)

        findViewById<ImageButton>(R.id.btn_indietro).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.btn_aggiungi).setOnClickListener {
            apriFoglio(null)
        }

        val cerca = findViewById<EditText>(R.id.cerca)
        cerca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every keystroke and refilters at once; a null Editable becomes the empty
                // string, which means no search.
                ricerca = s?.toString() ?: ""
                aggiorna()
            }
        })
        // Only the search action hides the keyboard and drops focus. Returning false leaves the
        // event to the default handling.
        cerca.setOnEditorActionListener { v, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                v.clearFocus()
                chiudiTastiera(v)
            }
            false
        }

        costruisciFiltri()
        aggiorna()
    }

    /** Costruisce i chip dei filtri; "solo qui" compare solo con un account. */
    private fun costruisciFiltri() {
        val fila = findViewById<LinearLayout>(R.id.fila_filtri)
        fila.removeAllViews()
        chipFiltri.clear()
        // TUTTE and PREFERITE are always present; SOLO_QUI is added with an empty label because
        // `aggiorna` fills in its text with the live count.
        val filtri = mutableListOf(
            FiltroDizionario.Vista.TUTTE to getString(R.string.diz_filtro_tutte),
            FiltroDizionario.Vista.PREFERITE to getString(R.string.diz_filtro_preferite))
        if (haAccount) {
            filtri.add(FiltroDizionario.Vista.SOLO_QUI to "")
        }
        // 8dp in pixels, truncated; at density 2.75 this is 22 px.
        val gap = (8 * resources.displayMetrics.density).toInt()
        for ((v, etichetta) in filtri) {
            val chip = TextView(this).apply {
                text = etichetta
                textSize = 12.5f
                setTextColor(ContextCompat.getColorStateList(context, R.color.testo_chip_filtro))
                setBackgroundResource(R.drawable.chip_filtro)
                val orizzontale = (14 * resources.displayMetrics.density).toInt()
                val verticale = (7 * resources.displayMetrics.density).toInt()
                setPadding(orizzontale, verticale, orizzontale, verticale)
                isSelected = v == vista
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Tapping the chip that is already selected does nothing, so the list keeps
                    // its scroll position.
                    if (vista == v) return@setOnClickListener
                    vista = v
                    for ((chiave, c) in chipFiltri) {
                        c.isSelected = chiave == v
                    }
                    elenco.scrollToPosition(0)
                    aggiorna()
                }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // A margin is added only from the second chip on, because childCount is read before
            // this chip is added.
            if (fila.childCount > 0) {
                lp.marginStart = gap
            }
            chip.layoutParams = lp
            fila.addView(chip)
            chipFiltri[v] = chip
        }
    }

    private fun rispettaLeBarre() {
        val radice = findViewById<View>(R.id.radice)
        val testata = findViewById<View>(R.id.testata)
        // The header's starting top padding is captured once so each insets pass adds the bar
        // height to the same base instead of piling it up.
        val topIniziale = testata.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(radice) { _, insets ->
            val bar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val tastiera = insets.getInsets(WindowInsetsCompat.Type.ime())
            testata.setPadding(testata.paddingLeft, topIniziale + bar.top,
                testata.paddingRight, testata.paddingBottom)
            // Bottom padding takes the larger of keyboard and navigation bar, so an open keyboard
            // pushes the content up and the bars still count when it is closed.
            radice.setPadding(0, 0, 0, maxOf(tastiera.bottom, bar.bottom))
            insets
        }
    }

    /**
     * Hides the soft keyboard tied to the given view's window token.
     */
    private fun chiudiTastiera(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Syncs at most once per stop: the flag is cleared first, so a stop with no save in between
     * does nothing.
     */
    override fun onStop() {
        super.onStop()
        if (!daSincronizzare) return
        daSincronizzare = false
        // Account presence is checked again here, not taken from `haAccount`, so an account change
        // during the session is seen.
        if (!CloudSyncManager.hasAccount(this)) return
        // The coroutine gets the application context because it may still run after this activity
        // is gone; any failure of the sync is caught and dropped by runCatching.
        val app = applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { CloudSyncManager.syncDictionary(app) }
        }
    }

    /**
     * Rebuilds the displayed rows from `voci`, the search text, the filter and `ultimoSync`, then
     * refreshes the counter line, the SOLO_QUI chip label and the empty-state message.
     */
    private fun aggiorna() {
        // Con la ricerca vuota la lista ha le intestazioni di lettera,
        // altrimenti solo le voci trovate.
        val filtrate = FiltroDizionario.filtra(voci, ricerca, vista, ultimoSync)
        // `isBlank` means a search of only spaces still shows the letter sections.
        elementi = if (ricerca.isBlank()) {
            FiltroDizionario.conSezioni(filtrate)
        } else {
            filtrate.map { FiltroDizionario.Elemento.Voce(it) }
        }
        // `elementi` must be replaced before this call, because every adapter method reads that
        // field.
        adattatore.notifyDataSetChanged()

        // The counts use all of `voci`, not the filtered rows, so they do not change with search
        // or filter. For example, 120 entries with 5 pinned and 3 "solo qui" give the plural text
        // for 120, wrapped first with 5 and then with 3.
        var conteggio = resources.getQuantityString(R.plurals.diz_conteggio, voci.size, voci.size)
        val fissate = voci.count { it.pinned }
        val soloQui = if (haAccount) voci.count { FiltroDizionario.soloQui(it, ultimoSync) } else 0
        if (fissate > 0) {
            conteggio = getString(R.string.diz_conteggio_fissate, conteggio, fissate)
        }
        // The "solo qui" part is appended only when the count is above zero, and without an
        // account that count is always 0.
        findViewById<TextView>(R.id.conteggio).text =
            if (soloQui > 0) getString(R.string.diz_conteggio_solo_qui, conteggio, soloQui) else conteggio
        chipFiltri[FiltroDizionario.Vista.SOLO_QUI]?.text =
            getString(R.string.diz_filtro_solo_qui, soloQui)

        val vuoto = findViewById<TextView>(R.id.vuoto)
        // The first matching branch wins: any result hides the message, and otherwise a search
        // text outranks the filter in choosing the message, with the trimmed query shown.
        when {
            filtrate.isNotEmpty() -> vuoto.visibility = View.GONE
            ricerca.isNotBlank() -> {
                vuoto.text = getString(R.string.diz_nessun_risultato, ricerca.trim())
                vuoto.visibility = View.VISIBLE
            }
            vista == FiltroDizionario.Vista.PREFERITE -> {
                vuoto.setText(R.string.diz_vuoto_fissate)
                vuoto.visibility = View.VISIBLE
            }
            vista == FiltroDizionario.Vista.SOLO_QUI -> {
                vuoto.setText(R.string.diz_vuoto_solo_qui)
                vuoto.visibility = View.VISIBLE
            }
            else -> {
                vuoto.setText(R.string.diz_vuoto)
                vuoto.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Writes the whole list and marks it for the sync in `onStop`; every change on this screen
     * calls it before `aggiorna`.
     */
    private fun salva() {
        UserDictionary.save(this, voci)
        daSincronizzare = true
    }

    /**
     * Removes by equality, records the deletion with CloudSyncManager, saves and refreshes, then
     * offers an undo that reinserts the same object and calls `togliLapide` for its term.
     */
    private fun elimina(voce: UserDictionary.Entry) {
        // An entry that is no longer in the list, for example after a second swipe on a stale row,
        // is ignored.
        val idx = voci.indexOf(voce)
        if (idx < 0) return
        voci.removeAt(idx)
        runCatching { CloudSyncManager.segnaCancellato(this, voce.term) }
        salva()
        aggiorna()
        // The Snackbar is anchored to the add button so the button does not cover it.
        Snackbar.make(findViewById(R.id.radice),
            getString(R.string.diz_eliminata, voce.term), Snackbar.LENGTH_LONG)
            .setAnchorView(R.id.btn_aggiungi)
            .setAction(R.string.diz_annulla) {
                // The list may have changed since the removal, so the entry goes back in and the
                // list is sorted again.
                voci.add(idx.coerceAtMost(voci.size), voce)
                // The index clamp keeps `add` in range. With 5 entries and idx 4, and another
                // deletion in the meantime leaving 3, the entry is inserted at 3, and this re-sort
                // then puts it in its alphabetical place.
                val ordinati = FiltroDizionario.ordina(voci)
                voci.clear(); voci += ordinati
                runCatching { CloudSyncManager.togliLapide(this, voce.term) }
                salva()
                aggiorna()
            }
            .show()
    }

    /**
     * Flips pinning on the object held in `voci` itself, stamps its update time and re-sorts,
     * because `ordina` may place pinned entries differently.
     */
    private fun cambiaFissata(voce: UserDictionary.Entry) {
        voce.pinned = !voce.pinned
        voce.updatedAt = Lapidi.adesso()
        // riordina
        val ordinati = FiltroDizionario.ordina(voci)
        voci.clear()
        voci += ordinati
        salva()
        aggiorna()
        Toast.makeText(this, getString(if (voce.pinned) R.string.diz_fissata
                                       else R.string.diz_sfissata,
                                       voce.term), Toast.LENGTH_SHORT).show()
    }

    /**
     * Apre il foglio (BottomSheet) per aggiungere o modificare una parola.
     * [esistente] null = nuova; altrimenti si modifica.
     */
    private fun apriFoglio(esistente: UserDictionary.Entry?) {
        // Here `vista` is the inflated sheet layout and hides the filter field of the same name.
        val vista = LayoutInflater.from(this)
            .inflate(R.layout.foglio_termine, null)
        val foglio = BottomSheetDialog(this).apply { setContentView(vista) }

        val campoParola = vista.findViewById<EditText>(R.id.campo_parola)
        val campoVarianti = vista.findViewById<EditText>(R.id.campo_varianti)
        val interruttoreFissa = vista.findViewById<SwitchMaterial>(R.id.interruttore_fissa)
        val titolo = vista.findViewById<TextView>(R.id.foglio_titolo)

        // The same sheet serves both cases; only an existing entry fills the word, the
        // comma-joined variants and the pin switch.
        titolo.setText(if (esistente == null) R.string.diz_foglio_nuova
                       else R.string.diz_foglio_modifica)
        if (esistente != null) {
            campoParola.setText(esistente.term)
            campoVarianti.setText(esistente.variants.joinToString(", "))
            interruttoreFissa.isChecked = esistente.pinned
        }

        vista.findViewById<TextView>(R.id.btn_salva).setOnClickListener {
            // The word is trimmed, so surrounding spaces are neither saved nor counted in the
            // duplicate check.
            val parola = campoParola.text.toString().trim()
            if (parola.isEmpty()) {
                Toast.makeText(this, R.string.diz_serve_parola, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Doppione (case-insensitive, diversa da quella che si sta modificando)
            val duplicato = voci.firstOrNull {
                // Identity (`!==`) excludes the entry being edited, so changing "Casa" to "casa"
                // is allowed and does not count as a duplicate.
                it !== esistente && it.term.equals(parola, ignoreCase = true)
            }
            if (duplicato != null) {
                Toast.makeText(this, getString(R.string.diz_gia_presente, parola),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Variants are split on commas and trimmed; empty items and any variant equal to the
            // word, ignoring case, are dropped. For the word "gatto", the text "gatti, , GATTO"
            // keeps only "gatti".
            val varianti = campoVarianti.text.toString()
                .split(',').map { it.trim() }
                .filter { it.isNotEmpty() && !it.equals(parola, ignoreCase = true) }
                .toMutableList()

            if (esistente == null) {
                // A new entry gets an empty hint and category, a usage count of 0, source
                // "manual", the switch state and the current timestamp.
                voci.add(UserDictionary.Entry(
                    parola, "", "", 0, varianti, "manual",
                    interruttoreFissa.isChecked, Lapidi.adesso()
                ))
            } else {
                // Looked up before the replacement; if the entry has left the list since the sheet
                // opened, i is -1 and the updated entry is appended instead.
                val i = voci.indexOf(esistente)
                // Cambiando parola, la vecchia risulta cancellata
                if (!esistente.term.equals(parola, ignoreCase = true)) {
                    // Only a real rename records the old term as deleted; a change of letter case
                    // alone does not.
                    runCatching { CloudSyncManager.segnaCancellato(this, esistente.term) }
                }
                // A new Entry replaces the old one, keeping its hint, category, usage count and
                // source, while the word, variants, pin and timestamp come from the sheet.
                val aggiornata = UserDictionary.Entry(
                    parola, esistente.hint, esistente.category, esistente.usageCount,
                    varianti, esistente.source, interruttoreFissa.isChecked, Lapidi.adesso()
                )
                if (i >= 0) voci[i] = aggiornata else voci.add(aggiornata)
            }
            // Run for both add and edit, so a term saved again after a deletion no longer counts
            // as deleted; any failure is ignored.
            runCatching { CloudSyncManager.togliLapide(this, parola) }
            val ordinati = FiltroDizionario.ordina(voci)
            voci.clear(); voci += ordinati
            salva()
            aggiorna()
            // The sheet stays open on a missing word or a duplicate because those paths return
            // earlier; it closes only after a successful save.
            foglio.dismiss()
            Toast.makeText(this, getString(R.string.diz_salvata, parola), Toast.LENGTH_SHORT).show()
        }

        foglio.show()
    }

    // ── Adapter con separatori di lettera ───────────────────────────────
    //
    // Il dataset è una lista piatta di sezioni (lettere) e voci, ricostruita
    // a ogni aggiorna().

    private var elementi: List<FiltroDizionario.Elemento> = emptyList()

    /** Quante varianti al massimo mostra una riga (il resto è contato). */
    private val MAX_VARIANTI_A_VIDEO = 4

    /**
     * Shows the flat list in `elementi`, where a Sezione becomes a letter header and a Voce
     * becomes a word row.
     */
    private inner class Adattatore : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TIPO_INTESTAZIONE = 0
        private val TIPO_VOCE = 1

        /**
         * The view type comes from the element's class, so `onBindViewHolder` can cast safely to
         * the matching holder.
         */
        override fun getItemViewType(posizione: Int): Int =
            if (elementi[posizione] is FiltroDizionario.Elemento.Sezione) TIPO_INTESTAZIONE else TIPO_VOCE

        /**
         * Inflates with the parent so the layout parameters of the row XML apply, without
         * attaching the view yet.
         */
        override fun onCreateViewHolder(genitore: ViewGroup, tipo: Int): RecyclerView.ViewHolder {
            val i = LayoutInflater.from(genitore.context)
            return if (tipo == TIPO_INTESTAZIONE) Intestazione(
                i.inflate(R.layout.riga_lettera, genitore, false)
            ) else Riga(
                i.inflate(R.layout.riga_termine, genitore, false)
            )
        }

        override fun getItemCount() = elementi.size

        /**
         * Sections only set the letter text; word rows go through `legaVoce`.
         */
        override fun onBindViewHolder(supporto: RecyclerView.ViewHolder, posizione: Int) {
            when (val e = elementi[posizione]) {
                is FiltroDizionario.Elemento.Sezione -> (supporto as Intestazione).lettera.text = e.etichetta
                is FiltroDizionario.Elemento.Voce -> legaVoce(supporto as Riga, e.entry)
            }
        }

        /**
         * Rows are recycled, so each visibility, image, color and listener is set on every bind
         * and nothing is left over from the previous entry.
         */
        private fun legaVoce(riga: Riga, voce: UserDictionary.Entry) {
            riga.termine.text = voce.term
            // Le varianti sono chip sotto la parola: le prime
            // [MAX_VARIANTI_A_VIDEO] a vista, le altre dietro un conta-pillola.
            if (voce.variants.isEmpty()) {
                // The chip row is emptied as well as hidden, so stale chips from a recycled row
                // cannot show up later.
                riga.varianti.setText(R.string.diz_senza_varianti)
                riga.varianti.visibility = View.VISIBLE
                riga.chips.visibility = View.GONE
                riga.chips.removeAllViews()
            } else {
                // The text line and the chip row swap visibility, so only one of them shows at a
                // time.
                riga.varianti.visibility = View.GONE
                riga.chips.visibility = View.VISIBLE
                riempiVarianti(riga.chips, voce.variants)
            }
            // Stella: piena se fissata, vuota altrimenti. Colore arancio quando on.
            riga.stella.setImageResource(
                if (voce.pinned) R.drawable.ic_stella else R.drawable.ic_stella_vuota
            )
            riga.stella.setColorFilter(ContextCompat.getColor(
                this@DizionarioActivity,
                if (voce.pinned) R.color.d_arancio else R.color.d_linea_hi))
            riga.stella.contentDescription = getString(R.string.diz_fissa)
            // Segno "solo qui": voce non ancora sincronizzata, solo con un account
            val soloQuiVisibile = haAccount && FiltroDizionario.soloQui(voce, ultimoSync)
            // The content description is cleared when the mark is hidden, so accessibility
            // services do not announce a hidden view.
            riga.soloQui.visibility = if (soloQuiVisibile) View.VISIBLE else View.GONE
            riga.soloQui.contentDescription =
                if (soloQuiVisibile) getString(R.string.diz_solo_qui_riga) else null
            // Tap toggla fissata
            riga.stella.setOnClickListener { cambiaFissata(voce) }
            // Tap su riga intera apre per modifica
            riga.itemView.setOnClickListener { apriFoglio(voce) }
        }

        /**
         * Disegna le varianti a chip: max [MAX_VARIANTI_A_VIDEO] chip,
         * poi un conta-pillola se ce ne sono di più.
         */
        private fun riempiVarianti(contenitore: LinearLayout, varianti: List<String>) {
            // Emptied first because the same container is reused across binds.
            contenitore.removeAllViews()
            val gap = (5 * resources.displayMetrics.density).toInt()
            // For 6 variants, 4 chips are shown and the counter pill receives 2; for 4 or fewer,
            // no pill appears.
            val visibili = varianti.take(MAX_VARIANTI_A_VIDEO)
            for (v in visibili) {
                contenitore.addView(pastiglia(v, R.drawable.chip_variante, R.color.d_arancio_ombra),
                    posto(contenitore, gap))
            }
            // Remaining count passed into the plural-free format string of the counter pill.
            val altre = varianti.size - visibili.size
            if (altre > 0) {
                contenitore.addView(
                    pastiglia(getString(R.string.diz_altre_varianti, altre),
                              R.drawable.pill_conta, R.color.d_blu),
                    posto(contenitore, gap))
            }
        }

        /**
         * Layout per un chip nella fila varianti: wrap_content, con
         * marginStart dal secondo in poi.
         */
        private fun posto(contenitore: ViewGroup, margine: Int): LinearLayout.LayoutParams {
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // childCount is read before the chip is added, so only the first chip in the row gets
            // no start margin.
            if (contenitore.childCount > 0) {
                lp.marginStart = margine
            }
            return lp
        }

        /** Costruisce una pastiglia (chip o pillola) con testo e sfondo dati. */
        private fun pastiglia(testo: String, sfondo: Int, colore: Int) = TextView(this@DizionarioActivity).apply {
            text = testo
            textSize = 11f
            // One line with an end ellipsis keeps a long variant from stretching the row.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setBackgroundResource(sfondo)
            setTextColor(ContextCompat.getColor(this@DizionarioActivity, colore))
            val d = resources.displayMetrics.density
            setPadding((9 * d).toInt(), (3 * d).toInt(), (9 * d).toInt(), (3 * d).toInt())
        }

        /**
         * Holder for a letter header, keeping only its label.
         */
        inner class Intestazione(v: View) : RecyclerView.ViewHolder(v) {
            val lettera: TextView = v.findViewById(R.id.lettera)
        }

        /**
         * Holder for a word row, caching the views `legaVoce` fills on each bind.
         */
        inner class Riga(v: View) : RecyclerView.ViewHolder(v) {
            val termine: TextView = v.findViewById(R.id.termine)
            val varianti: TextView = v.findViewById(R.id.varianti)
            val chips: LinearLayout = v.findViewById(R.id.varianti_chips)
            val stella: ImageButton = v.findViewById(R.id.stella)
            val soloQui: View = v.findViewById(R.id.solo_qui)
        }
    }

    /**
     * Scorrere di lato → elimina con annulla.
     * Disegna uno sfondo rosso e il cestino durante lo scorrimento.
     */
    private inner class ScorriPerEliminare :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        /**
         * Red background and trash icon are created once and reused on each drag frame;
         * `getDrawable` is expected to find the icon resource.
         */
        private val sfondo = ColorDrawable(
            ContextCompat.getColor(this@DizionarioActivity, R.color.d_rosso))
        private val cestino: Drawable = ContextCompat.getDrawable(
            this@DizionarioActivity, R.drawable.ic_cestino)!!

        /**
         * Drag-to-reorder is off; only swipes are handled.
         */
        override fun onMove(r: RecyclerView, v: RecyclerView.ViewHolder,
                            t: RecyclerView.ViewHolder): Boolean = false

        // Solo le righe parola si scorrono per eliminare; le intestazioni di
        // lettera non si toccano.
        override fun getSwipeDirs(elenco: RecyclerView, supporto: RecyclerView.ViewHolder): Int {
            // A position outside `elementi`, for example during a data change, or a header row
            // gives 0 directions, so it cannot be swiped.
            val pos = supporto.bindingAdapterPosition
            return if (pos in elementi.indices && elementi[pos] is FiltroDizionario.Elemento.Voce)
                super.getSwipeDirs(elenco, supporto) else 0
        }

        override fun onSwiped(vista: RecyclerView.ViewHolder, direzione: Int) {
            val pos = vista.bindingAdapterPosition
            // The position is checked again at swipe time because the list may have been rebuilt
            // since the swipe started.
            if (pos !in elementi.indices) return
            // Anything that is not a Voce is ignored; otherwise the row's entry goes to `elimina`.
            val riga = elementi[pos] as? FiltroDizionario.Elemento.Voce ?: return
            elimina(riga.entry)
        }

        /**
         * Draws the red area behind the part of the row already moved, then lets the default code
         * move the row itself.
         */
        override fun onChildDraw(tela: Canvas, elenco: RecyclerView,
                                 vista: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                 stato: Int, attivo: Boolean) {
            val item = vista.itemView
            if (dX != 0f) {
                // A right swipe (dX > 0) fills from the left edge, a left swipe fills back from
                // the right edge, always dX pixels wide.
                val rettangolo = if (dX > 0)
                    Rect(item.left, item.top, item.left + dX.toInt(), item.bottom)
                else
                    Rect(item.right + dX.toInt(), item.top, item.right, item.bottom)
                sfondo.bounds = rettangolo
                sfondo.draw(tela)

                // Cestino al centro destro (o sinistro se swipe destra)
                val margine = (item.height - cestino.intrinsicHeight) / 2
                // The icon appears only once the red area is wider than the icon plus its margin
                // on both sides. With a 72 px row and a 24 px icon the margin is 24 px, so the
                // area must pass 72 px.
                if (rettangolo.width() > cestino.intrinsicWidth + 2 * margine) {
                    val top = item.top + margine
                    // The icon sits at the near side of the red area: inset from the left after a
                    // right swipe, and from the right after a left swipe.
                    val sx = if (dX > 0) rettangolo.left + margine
                             else rettangolo.right - margine - cestino.intrinsicWidth
                    cestino.setBounds(sx, top, sx + cestino.intrinsicWidth,
                                      top + cestino.intrinsicHeight)
                    cestino.draw(tela)
                }
            }
            // Called after the custom drawing so the row is painted over the red area and moves
            // with the finger.
            super.onChildDraw(tela, elenco, vista, dX, dY, stato, attivo)
        }
    }
}
