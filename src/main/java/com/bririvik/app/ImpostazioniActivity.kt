/*
 * Settings screen whose sections open one at a time, each header showing a short summary of the
 * saved value. It also offers a quick-language picker, dictation level, bubble size, theme and a
 * cloud account panel, plus rows for missing permissions. Each control reads its current value
 * from Prefs when the screen is built and writes back to Prefs when it changes. After every write,
 * mostraValoriTendine rebuilds the header summaries. The language list, account restore, login and
 * sync all run on an IO coroutine and come back to the main thread to update views. onResume
 * refreshes the permission rows and the account panel, and continues a pending accessibility
 * unlock flow.
 */
package com.bririvik.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Le impostazioni, raccolte in tendine: lingua, dettatura, bolla, aspetto e account, piu' i
 * permessi che mancano.
 */
class ImpostazioniActivity : AppCompatActivity() {

    /**
     * The extra is read only in onCreate; apri starts the screen without it, so opening through
     * apri never shows the accessibility dialog by itself.
     */
    companion object {
        /**
         * Boolean extra: when true and KeyboardWatcherService is not running, onCreate shows the
         * accessibility explanation.
         */
        const val EXTRA_CHIEDI_ACCESSIBILITA = "chiedi_accessibilita"

        fun apri(ctx: Context) {
            ctx.startActivity(Intent(ctx, ImpostazioniActivity::class.java))
        }
    }

    /** True mentre il pannello registrazione e visibile. */
    private var modoRegistrazione = false

    /**
     * True quando ci si e' andati passando per "spegni le restrizioni": all'onResume si chiede
     * da soli se ora tocca accendere.
     */
    private var stavaSbloccando = false

    /** Le tendine: il corpo e la freccia che ruota. */
    private val tendineIds = listOf(
        R.id.corpo_lingua to R.id.freccia_lingua,
        R.id.corpo_dettatura to R.id.freccia_dettatura,
        R.id.corpo_bolla to R.id.freccia_bolla,
        R.id.corpo_aspetto to R.id.freccia_aspetto,
        R.id.corpo_account to R.id.freccia_account,
    )

    /**
     * Stays empty until the background load in lingua() finishes. While empty, the quick-language
     * row shows the waiting text and scegliLingua only shows a toast.
     */
    private var elencoLingue: List<Lingue.Voce> = emptyList()

    /**
     * Every setup step below looks views up with findViewById, so all of them must run after
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impostazioni)

        // Aperta con la richiesta di Accessibilita: se il servizio non gira si spiega subito.
        if (intent?.getBooleanExtra(EXTRA_CHIEDI_ACCESSIBILITA, false) == true &&
            !KeyboardWatcherService.isRunning()
        ) {
            // post: il dialog si apre dopo che la schermata e' pronta.
            findViewById<View>(android.R.id.content)
                .post { spiegaPoiApriAccessibilita() }
        }

        // Runs on the decor view once the layout is set, so it reaches every view inflated above.
        Pressione.applicaOvunque(window.decorView)

        Bordi.applica(
            findViewById(R.id.testa),
            findViewById(R.id.root_scroll)
        )

        // The setup order matters for the summaries: tendine() runs last and calls
        // mostraValoriTendine after each section has read its preferences.
        findViewById<ImageButton>(R.id.btn_indietro).setOnClickListener { finish() }
        interruttori()
        aspetto()
        account()
        azioniPermessi()
        lingua()
        bolla()
        tendine()
    }

    /** L'elenco delle lingue si carica in background. */
    private fun lingua() {
        // Shows the saved language codes at once, before the full list is available.
        mostraLingua()

        // The scope is not tied to the activity. The isFinishing check below is what keeps the
        // result from being applied to a screen that is closing.
        CoroutineScope(Dispatchers.IO).launch {
            val elenco = Lingue.elenco(this@ImpostazioniActivity)
            withContext(Dispatchers.Main) {
                // If the screen is finishing, the loaded list is dropped and no view is touched.
                if (isFinishing) return@withContext
                elencoLingue = elenco
                mostraLingua()
                aggiornaLingueRapide()
            }
        }
        // This runs straight away on the main thread, almost always before the load ends. With
        // elencoLingue still empty, it shows the waiting text and an empty row. The Main block
        // above rebuilds the row when the list arrives.
        aggiornaLingueRapide()

        // false picks the spoken (input) language and true the output language; see scegliLingua.
        findViewById<View>(R.id.riga_lingua_input).setOnClickListener { scegliLingua(false) }
        findViewById<View>(R.id.riga_lingua_output).setOnClickListener { scegliLingua(true) }
    }

    /** Le lingue rapide: fino a quattro, scelte con i chip. */
    private fun aggiornaLingueRapide() {
        // Rebuilds the whole chip row from scratch each time it is called, including from a chip's
        // own click.
        val fila = findViewById<ChipGroup>(R.id.fila_lingue_rapide)
        val stato = findViewById<TextView>(R.id.lingua_rapide_stato)
        val rapide = Prefs.lingueRapide(this).toMutableList()
        // The row counts as full at or above the cap. With the cap at 4 and four codes saved,
        // every chip that is not already checked is disabled.
        val piene = rapide.size >= Prefs.MAX_LINGUE_RAPIDE

        stato.text = when {
            elencoLingue.isEmpty() -> getString(R.string.lingua_rapide_attesa)
            piene -> getString(R.string.lingua_rapide_piene, Prefs.MAX_LINGUE_RAPIDE)
            else -> getString(R.string.lingua_rapide_stato, Prefs.MAX_LINGUE_RAPIDE)
        }

        // Clearing first means repeated calls never stack duplicate chips.
        fila.removeAllViews()
        // Sperimentali in coda.
        val voci = elencoLingue.sortedBy { it.sperimentale }

        for (voce in voci) {
            // One chip per language, stable ones first. sortedBy is stable, so false sorts before
            // true and the list order is kept inside each group.
            val chip = Chip(this).apply {
                val nome = Lingue.nome(this@ImpostazioniActivity, voce.codice)
                text = if (voce.sperimentale) "$nome ·" else nome
                isCheckable = true
                // Checked when the language code is already among the saved quick languages.
                isChecked = voce.codice in rapide
                // Nessuna spunta a sinistra del nome.
                isCheckedIconVisible = false
                // A quota raggiunta si possono solo togliere le lingue gia' scelte.
                isEnabled = isChecked || !piene
                // Each chip's listener shares the same rapide list from this build. A click
                // toggles the code, saves the list, and rebuilds the row so piene and the enabled
                // states are recomputed.
                setOnClickListener {
                    // Removing is always allowed. Adding happens only while below the cap, so the
                    // saved list never grows past it, even if a disabled chip somehow got a click.
                    rapide.apply {
                        if (voce.codice in this) remove(voce.codice)
                        else if (size < Prefs.MAX_LINGUE_RAPIDE) add(voce.codice)
                        // Oltre il tetto non si aggiunge nulla.
                    }
                    Prefs.setLingueRapide(this@ImpostazioniActivity, rapide)
                    aggiornaLingueRapide()
                    // The language header summary is refreshed too, since it sits next to this
                    // row.
                    mostraValoriTendine()
                }
            }
            fila.addView(chip)
        }
    }

    /**
     * The bubble section currently only wires the size choice.
     */
    private fun bolla() {
        taglia()
    }

    // --- Tendine -----------------------------------------------------------------------

    private fun tendine() {
        // I capi delle tendine aprono/chiudono il loro corpo: al massimo uno resta aperto.
        listOf(
            R.id.capo_lingua to (R.id.corpo_lingua to R.id.freccia_lingua),
            R.id.capo_dettatura to (R.id.corpo_dettatura to R.id.freccia_dettatura),
            R.id.capo_bolla to (R.id.corpo_bolla to R.id.freccia_bolla),
            R.id.capo_aspetto to (R.id.corpo_aspetto to R.id.freccia_aspetto),
            R.id.capo_account to (R.id.corpo_account to R.id.freccia_account),
        ).forEach { (capo, corpoFreccia) ->
            findViewById<View>(capo).setOnClickListener {
                // Each header passes its own body and arrow pair. Closing the others relies on
                // tendineIds listing the same pairs, so the two lists must be kept in step.
                apriTendina(corpoFreccia.first, corpoFreccia.second)
            }
        }
        // Fills every header summary once at startup; the sections start in whatever visibility
        // the layout gives them.
        mostraValoriTendine()
    }

    /** Apre una tendina chiudendo le altre. Un tocco su quella aperta la chiude. */
    private fun apriTendina(corpoId: Int, frecciaId: Int) {
        // Read before everything is closed. Otherwise the tapped section would always look closed
        // and could never be toggled shut. Example: body open, tap → eraAperta true → all closed
        // and nothing reopened.
        val eraAperta = findViewById<View>(corpoId).visibility == View.VISIBLE
        // Closes all sections, including the tapped one; the next step reopens it only if it was
        // closed.
        tendineIds.forEach { (altroCorpo, altraFreccia) -> mostraTendina(altroCorpo, altraFreccia, false) }
        if (!eraAperta) {
            mostraTendina(corpoId, frecciaId, true)
        }
    }

    private fun mostraTendina(corpoId: Int, frecciaId: Int, aperta: Boolean) {
        val corpo = findViewById<View>(corpoId)
        // GONE: una tendina chiusa non occupa spazio.
        corpo.visibility = if (aperta) View.VISIBLE else View.GONE
        // The arrow turns to 270 degrees when open and back to 90 when closed, over 140 ms. It is
        // the same call for every section, so a closed arrow animates even if it was already at
        // 90.
        findViewById<View>(frecciaId).animate()
            .rotation(if (aperta) 270f else 90f)
            .setDuration(140)
            .start()
    }

    /** Il riassunto in ogni capo tendina: lo si legge senza doverla aprire. */
    private fun mostraValoriTendine() {
        // Input name first. The output name is added only when it differs from the "same as input"
        // code: with output equal to comeInput, only the input name is shown, otherwise the pair
        // string.
        val nomeSx = Lingue.nome(this, Prefs.language(this))
        val uscita = Prefs.outputLanguage(this)
        findViewById<TextView>(R.id.valore_lingua).text =
            if (uscita == Lingue.comeInput(this)) nomeSx
            else getString(R.string.valore_lingua_coppia, nomeSx, Lingue.nome(this, uscita))

        // With proofreading off the summary says off, whatever level is saved. Any level value
        // other than the two named ones shows as the normal level.
        findViewById<TextView>(R.id.valore_dettatura).text = if (!Prefs.proofreadEnabled(this)) {
            getString(R.string.home_valore_spenta)
        } else when (Prefs.livelloCorrezione(this)) {
            "fedele" -> getString(R.string.livello_fedele)
            "pulito" -> getString(R.string.livello_pulito)
            else -> getString(R.string.livello_normale)
        }

        // The saved size value with its first letter capitalised, used as is rather than through a
        // string resource.
        findViewById<TextView>(R.id.valore_bolla).text =
            Prefs.tagliaBolla(this).replaceFirstChar { it.uppercase() }

        findViewById<TextView>(R.id.valore_aspetto).setText(
            when (Prefs.tema(this)) {
                "chiaro" -> R.string.tema_chiaro
                "scuro" -> R.string.tema_scuro
                else -> R.string.tema_sistema
            }
        )

        val email = Prefs.cloudEmail(this)
        // No stored account shows the "no" text. Otherwise it shows the part of the email before
        // the @, or the "yes" text when the saved email is blank.
        findViewById<TextView>(R.id.valore_account).text = when {
            !CloudSyncManager.hasAccount(this) -> getString(R.string.valore_account_no)
            email.isNotBlank() -> email.substringBefore("@")
            else -> getString(R.string.valore_account_si)
        }
    }

    private fun scegliLingua(output: Boolean) {
        // Con l'elenco non ancora caricato non c'e' nulla da scegliere.
        if (elencoLingue.isEmpty()) {
            Toast.makeText(this, R.string.lingua_non_disponibile, Toast.LENGTH_SHORT).show()
            return
        }

        // Le stabili in cima, le sperimentali in coda.
        val voci = elencoLingue.sortedBy { it.sperimentale }

        // codici and etichette are parallel lists: the dialog returns an index into etichette, and
        // the same index picks the code.
        val codici = mutableListOf<String>()
        val etichette = mutableListOf<String>()

        // In output mode, index 0 is the "same as input" entry and every language shifts down by
        // one. Example: languages [A, B] give codici [comeInput, A, B].
        if (output) {
            codici.add(Lingue.comeInput(this))
            etichette.add(getString(R.string.lingua_come_parlo))
        }
        var inizioSperimentali = -1
        for (v in voci) {
            if (v.sperimentale && inizioSperimentali < 0) inizioSperimentali = etichette.size
            codici.add(v.codice)
            val nome = Lingue.etichetta(this, v.codice)
            etichette.add(if (v.sperimentale) "$nome  ·" else nome)
        }
        // The saved code is matched against the codes list. If it is not there, indexOf gives -1
        // and the dialog opens with nothing selected.
        val correnteCodice = if (output) Prefs.outputLanguage(this) else Prefs.language(this)
        val correnteVoce = codici.indexOf(correnteCodice)

        // A single-choice dialog: tapping an entry saves it at once and closes; cancel leaves the
        // preference unchanged.
        AlertDialog.Builder(this)
            .setTitle(if (output) R.string.lingua_output else R.string.lingua_input)
            .setSingleChoiceItems(etichette.toTypedArray(), correnteVoce) { dlg, idx ->
                if (output) Prefs.setOutputLanguage(this, codici[idx])
                else Prefs.setLanguage(this, codici[idx])
                // Refreshes both language rows and the header summary after the save.
                mostraLingua()
                dlg.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * La taglia della bolla. Cambia subito sulla bolla vera se e' visibile.
     */
    private fun taglia() {
        // Any saved value other than "piccola" or "grande" selects the medium button.
        val gruppo = findViewById<RadioGroup>(R.id.group_taglia)
        gruppo.check(when (Prefs.tagliaBolla(this)) {
            "piccola" -> R.id.taglia_piccola
            "grande" -> R.id.taglia_grande
            else -> R.id.taglia_media
        })
        // The check() above runs before the listener is set, so loading the saved value does not
        // write it back or resize the bubble.
        gruppo.setOnCheckedChangeListener { _, id ->
            val scelta = when (id) {
                R.id.taglia_piccola -> "piccola"
                R.id.taglia_grande -> "grande"
                else -> "media"
            }
            Prefs.setTagliaBolla(this, scelta)
            // Only acts when a bubble instance exists; otherwise the new size is simply stored for
            // later.
            BubbleOverlay.current?.aggiornaTaglia()
            mostraValoriTendine()
        }
    }

    /**
     * Also refreshes the header summaries, so every language change updates both the rows and the
     * header.
     */
    private fun mostraLingua() {
        mostraValoriTendine()
        // Il nome della lingua, non il codice.
        findViewById<TextView>(R.id.valore_lingua_input).text =
            Lingue.nome(this, Prefs.language(this))

        val out = Prefs.outputLanguage(this)
        findViewById<TextView>(R.id.valore_lingua_output).text =
            if (out == Lingue.comeInput(this)) getString(R.string.lingua_come_parlo)
            else Lingue.nome(this, out)
    }

    /**
     * Runs on first show too, so the permission rows and account panel are filled right after
     * onCreate.
     */
    override fun onResume() {
        super.onResume()
        // Permissions can change while the app is in the background, for example in system
        // settings, so they are rechecked on every return.
        permessi()

        // Tornando dalla scheda dell'app: se il servizio non e' ancora acceso si spiega il passo
        // successivo.
        if (stavaSbloccando) {
            stavaSbloccando = false
            if (!KeyboardWatcherService.isRunning()) spiegaPoiApriAccessibilita()
        }

        // Picks up an account restored or changed while the screen was away.
        mostraAccount()
        mostraValoriTendine()
    }

    // --- Interruttori ---------------------------------------------------------------------

    private fun interruttori() {
        livello()
    }

    /**
     * As with the bubble size, check() runs before the listener is set, so loading the saved level
     * does not save it again.
     */
    private fun livello() {
        val gruppo = findViewById<RadioGroup>(R.id.group_livello)
        gruppo.check(
            when (Prefs.livelloCorrezione(this)) {
                "fedele" -> R.id.livello_fedele
                "pulito" -> R.id.livello_pulito
                else -> R.id.livello_normale
            }
        )
        // Any button other than the two named ones saves "normale". mostraLivello then refreshes
        // the description, the backtrack row and the header.
        gruppo.setOnCheckedChangeListener { _, id ->
            Prefs.setLivelloCorrezione(
                this,
                when (id) {
                    R.id.livello_fedele -> "fedele"
                    R.id.livello_pulito -> "pulito"
                    else -> "normale"
                }
            )
            mostraLivello()
        }

        // The backtrack switch writes straight to Prefs and changes nothing else on screen.
        val backtrack = findViewById<SwitchMaterial>(R.id.switch_backtrack)
        backtrack.isChecked = Prefs.backtrack(this)
        backtrack.setOnCheckedChangeListener { _, on -> Prefs.setBacktrack(this, on) }

        mostraLivello()
    }

    /**
     * Called at setup and after each level change; it reads everything back from Prefs rather than
     * from the buttons.
     */
    private fun mostraLivello() {
        mostraValoriTendine()
        // Con la correzione spenta il livello non serve: si mostra l'avviso.
        val corregge = Prefs.proofreadEnabled(this)
        // Exactly one of the level box and the "proofreading off" notice is visible at any time.
        findViewById<View>(R.id.box_livello).visibility =
            if (corregge) View.VISIBLE else View.GONE
        findViewById<View>(R.id.avviso_correzione_spenta).visibility =
            if (corregge) View.GONE else View.VISIBLE

        findViewById<TextView>(R.id.livello_desc).setText(
            when (Prefs.livelloCorrezione(this)) {
                "fedele" -> R.string.livello_desc_fedele
                "pulito" -> R.string.livello_desc_pulito
                else -> R.string.livello_desc_normale
            }
        )

        // In modalita' fedele la riga del backtrack non si mostra.
        findViewById<View>(R.id.box_backtrack).visibility =
            if (Prefs.livelloCorrezione(this) == "fedele") View.GONE
            else View.VISIBLE
    }

    /**
     * Any saved theme other than the two named ones selects the system option.
     */
    private fun aspetto() {
        val gruppo = findViewById<RadioGroup>(R.id.group_tema)
        gruppo.check(when (Prefs.tema(this)) {
            "chiaro" -> R.id.tema_chiaro
            "scuro" -> R.id.tema_scuro
            else -> R.id.tema_sistema
        })
        // Si applica subito.
        gruppo.setOnCheckedChangeListener { _, id ->
            val scelta = when (id) {
                R.id.tema_chiaro -> "chiaro"
                R.id.tema_scuro -> "scuro"
                else -> "sistema"
            }
            // Saved first, then applied, then the theme summary is refreshed.
            Prefs.setTema(this, scelta)
            Tema.applica(scelta)
            mostraValoriTendine()
        }
    }

    /**
     * Wires the login, signup, password-visibility, Google, sync and logout controls, then starts
     * in login mode.
     */
    private fun account() {
        findViewById<View>(R.id.btn_cloud_login).setOnClickListener { manda() }
        // The signup button toggles the mode, so the same button switches back to login.
        findViewById<Button>(R.id.btn_cloud_signup).setOnClickListener { applicaModo(!modoRegistrazione) }

        findViewById<CheckBox>(R.id.cloud_mostra_password).setOnCheckedChangeListener { _, on ->
            mostraPassword(on)
        }
        // Always opens in login mode, which also hides and clears the second password field.
        applicaModo(false)

        // runCatching turns a failure to start the browser flow into a long toast with the error
        // message instead of a crash.
        findViewById<Button>(R.id.btn_cloud_google).setOnClickListener {
            runCatching { CloudOAuth.start(this) }
                .onFailure { Toast.makeText(this, "Impossibile aprire il browser: ${it.message}", Toast.LENGTH_LONG).show() }
        }
        findViewById<Button>(R.id.btn_cloud_sync).setOnClickListener { sincronizza() }
        findViewById<Button>(R.id.btn_cloud_logout).setOnClickListener {
            CloudSyncManager.logout(this)
            mostraAccount()
            Toast.makeText(this, "Disconnesso", Toast.LENGTH_SHORT).show()
        }

        // Account salvato ma sessione non ancora ripristinata: la si ripristina e si sincronizza.
        if (!CloudSyncManager.isLoggedIn() && CloudSyncManager.hasAccount(this)) {
            // A stored account with no live session triggers a restore. The dictionary sync runs
            // only if the restore returns true, and any sync failure is swallowed.
            CoroutineScope(Dispatchers.IO).launch {
                // The panel is refreshed after the attempt whether it succeeded or not, so it
                // reflects the final state.
                if (CloudSyncManager.restore(this@ImpostazioniActivity)) {
                    runCatching { CloudSyncManager.syncDictionary(this@ImpostazioniActivity) }
                }
                // Se la schermata e' stata chiusa nel frattempo non si tocca nulla.
                withContext(Dispatchers.Main) {
                    if (!isFinishing && !isDestroyed) mostraAccount()
                }
            }
        }
    }

    // --- Account ----------------------------------------------------------------------------

    private fun mostraAccount() {
        // The panel is decided by whether an account is stored (hasAccount), not by whether a
        // session is live.
        mostraValoriTendine()
        // connesso shows the email text, the status and the session buttons; otherwise the
        // email/password block is shown instead.
        val connesso = CloudSyncManager.hasAccount(this)

        findViewById<TextView>(R.id.cloud_email_testo).text =
            if (connesso) CloudSyncManager.email(this)
            else getString(R.string.cloud_non_connesso)

        // Sessione → bottoni; altrimenti email/password. Si mostra un blocco e si nasconde
        // l'altro.
        findViewById<View>(R.id.cloud_stato).visibility =
            if (connesso) View.VISIBLE else View.GONE
        findViewById<View>(R.id.blocco_accesso).visibility =
            if (connesso) View.GONE else View.VISIBLE
        findViewById<View>(R.id.blocco_sessione).visibility =
            if (connesso) View.VISIBLE else View.GONE
    }

    /**
     * Passa tra accesso e registrazione: la registrazione aggiunge la seconda password e
     * l'aiuto.
     */
    private fun applicaModo(registrazione: Boolean) {
        // Read later by manda and by the signup button, which flips it.
        modoRegistrazione = registrazione
        val seconda = if (registrazione) View.VISIBLE else View.GONE
        findViewById<EditText>(R.id.cloud_password2).visibility = seconda
        // The repeated password is cleared on every switch, so an old value never carries into a
        // new signup.
        findViewById<EditText>(R.id.cloud_password2).setText("")
        findViewById<View>(R.id.cloud_aiuto_password).visibility = seconda

        // La spunta per vedere la password c'e' solo in registrazione; uscendone la password
        // torna nascosta.
        val mostra = findViewById<CheckBox>(R.id.cloud_mostra_password)
        // The checkbox shares the second field's visibility, so it shows only in signup mode.
        mostra.visibility = seconda
        // Unchecking fires the checkbox listener only if it was checked. The direct call also
        // resets the input type when it was already unchecked.
        if (!registrazione) {
            mostra.isChecked = false
            mostraPassword(false)
        }

        findViewById<TextView>(R.id.cloud_serve).setText(
            if (registrazione) R.string.cloud_serve_registrazione else R.string.cloud_serve
        )
        findViewById<TextView>(R.id.btn_cloud_login).setText(
            if (registrazione) R.string.btn_crea_account else R.string.btn_accedi
        )
        findViewById<Button>(R.id.btn_cloud_signup).setText(
            if (registrazione) R.string.btn_ho_account else R.string.btn_registrati
        )
    }

    /**
     * Changes the input type only; the text already typed is kept.
     */
    private fun mostraPassword(visibile: Boolean) {
        val tipo = if (visibile)
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD

        // Vale per entrambe le caselle, password e ripetizione.
        listOf(R.id.cloud_password, R.id.cloud_password2).forEach { id ->
            findViewById<EditText>(id).apply {
                inputType = tipo
                // Keeps the cursor at the end of the text after the input type changes.
                setSelection(text.length)
            }
        }
    }

    // Il messaggio per ogni guasto trovato da Registrazione.
    private fun errore(guasto: Registrazione.Guasto) = getString(
        when (guasto) {
            // This when is used as a value, so it must cover every Guasto constant; a new constant
            // needs its own message here before the code compiles.
            Registrazione.Guasto.EMAIL_MANCA -> R.string.err_email_manca
            Registrazione.Guasto.EMAIL_STORTA -> R.string.err_email_storta
            Registrazione.Guasto.PASSWORD_MANCA -> R.string.err_password_manca
            Registrazione.Guasto.PASSWORD_CORTA -> R.string.err_password_corta
            Registrazione.Guasto.PASSWORD_DIVERSE -> R.string.err_password_diverse
        }
    )

    /**
     * Validation runs first on the main thread. Only input that passes reaches the network call on
     * IO.
     */
    private fun manda() {
        // The mode is copied now, so switching panels while the request runs does not change how
        // the result is handled.
        val registrazione = modoRegistrazione
        val email = findViewById<EditText>(R.id.cloud_email).text.toString().trim()
        val password = findViewById<EditText>(R.id.cloud_password).text.toString()
        val ripetuta = findViewById<EditText>(R.id.cloud_password2).text.toString()

        // Controlli locali prima di andare in rete.
        val guasto = if (registrazione) Registrazione.guastoRegistrazione(email, password, ripetuta)
        else Registrazione.guastoAccesso(email, password)
        // A non-null guasto stops here with its message; nothing is sent.
        if (guasto != null) {
            Toast.makeText(this, errore(guasto), Toast.LENGTH_LONG).show()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // Login or signup, then a dictionary sync. If either throws, the result is a failure.
            // On success its value is whatever syncDictionary returns, the last expression in the
            // block.
            val risultato = runCatching {
                if (registrazione) CloudSyncManager.signUp(this@ImpostazioniActivity, email, password)
                else CloudSyncManager.login(this@ImpostazioniActivity, email, password)
                CloudSyncManager.syncDictionary(this@ImpostazioniActivity)
            }
            withContext(Dispatchers.Main) {
                if (isFinishing) return@withContext
                // Both outcomes update views, so they run on Main and only while the screen is not
                // finishing.
                risultato
                    .onSuccess { entrati ->
                        // Account creato: si torna al pannello di accesso.
                        if (registrazione) applicaModo(false)
                        mostraAccount()
                        Toast.makeText(this@ImpostazioniActivity, getString(R.string.cloud_connesso, entrati), Toast.LENGTH_LONG).show()
                    }
                    .onFailure {
                        // Se serve confermare l'email si torna al pannello di accesso.
                        if (it is CloudSync.ConfermaEmailRichiesta) applicaModo(false)
                        Toast.makeText(this@ImpostazioniActivity, it.message ?: getString(R.string.err_generico), Toast.LENGTH_LONG).show()
                    }
            }
        }
    }

    /** Sincronizza il dizionario col cloud. */
    private fun sincronizza() {
        // Same pattern as manda: the work runs on IO, then the toast is shown on Main only if the
        // screen is still there.
        CoroutineScope(Dispatchers.IO).launch {
            val risultato = runCatching { CloudSyncManager.syncDictionary(this@ImpostazioniActivity) }
            withContext(Dispatchers.Main) {
                if (isFinishing) return@withContext
                // On success the value from syncDictionary is shown as the term count. On failure
                // the exception message is shown.
                risultato
                    .onSuccess { uscenti -> Toast.makeText(this@ImpostazioniActivity, "Sincronizzato · $uscenti termini", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(this@ImpostazioniActivity, "Sync fallito: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    // --- Permessi ---------------------------------------------------------------------------

    /** I pulsanti per concedere i permessi che mancano. */
    private fun azioniPermessi() {
        // Requests the microphone permission; the result comes back in onRequestPermissionsResult.
        findViewById<Button>(R.id.btn_mic).setOnClickListener {
            val permessi = mutableListOf(Manifest.permission.RECORD_AUDIO)
            // The notifications permission exists from API 33, so it is added to the same request
            // only there.
            if (Build.VERSION.SDK_INT >= 33) {
                // Da Android 13 serve anche il permesso per le notifiche.
                permessi.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Request code 1 is not checked anywhere. Every result just refreshes the rows.
            ActivityCompat.requestPermissions(this, permessi.toTypedArray(), 1)
        }

        // The package: Uri opens this app's own page of the overlay setting.
        findViewById<Button>(R.id.btn_overlay).setOnClickListener {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }

        findViewById<Button>(R.id.btn_access).setOnClickListener { spiegaPoiApriAccessibilita() }
    }

    /** Spiega cosa serve per l'Accessibilita e apre la pagina giusta, un passo per volta. */
    private fun spiegaPoiApriAccessibilita() {
        // The step is worked out from three inputs: whether restrictions must be lifted, whether
        // an unlock was already tried, and whether the service is running.
        val ristretta = PermessoAccessibilita.serveSbloccoRestrizioni(this)
        val passo = PermessoAccessibilita.passo(ristretta, Prefs.sbloccoTentato(this), KeyboardWatcherService.isRunning())
        // Nothing to explain when the step is FATTO, so no dialog is shown.
        if (passo == PermessoAccessibilita.Passo.FATTO) return

        // Dopo un tentativo di sblocco si chiede solo di accendere il servizio.
        val giro = if (passo == PermessoAccessibilita.Passo.ATTIVA && Prefs.sbloccoTentato(this))
            R.string.access_ora_accendi else R.string.access_spiega
        // The message is "switch it on now" only for the ATTIVA step after an unlock attempt;
        // otherwise it is the general explanation. The SBLOCCA step appends the restrictions note.
        val msg = StringBuilder(getString(giro))
        if (passo == PermessoAccessibilita.Passo.SBLOCCA) {
            msg.append("\n\n").append(getString(R.string.access_restrizioni))
        }

        // The builder is finished below with buttons that depend on the step, and shown at the
        // end.
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.access_titolo)
            .setMessage(msg.toString())

        // SBLOCCA: the positive button saves that an unlock was tried and sets stavaSbloccando, so
        // onResume re-enters this method on return. There the step can move on to ATTIVA.
        if (passo == PermessoAccessibilita.Passo.SBLOCCA) {
            // Si va alla scheda dell'app per togliere le restrizioni; al ritorno onResume
            // riprende da qui.
            dlg.setPositiveButton(R.string.access_apri_scheda) { _, _ ->
                Prefs.setSbloccoTentato(this, true)
                stavaSbloccando = true // quando si torna si chiedera' se ora tocca accendere
                vaiA(PermessoAccessibilita.intentSchedaApp(this), R.string.access_a_mano_scheda)
            }
            dlg.setNegativeButton(R.string.access_non_ora, null)
        } else {
            // Any other step that is not FATTO: the positive button opens the accessibility
            // settings.
            dlg.setPositiveButton(R.string.access_apri) { _, _ ->
                vaiA(PermessoAccessibilita.intentAccessibilita(), R.string.access_a_mano)
            }
            // Sui dispositivi con restrizioni, se il servizio non si accende si porta alla
            // scheda dell'app.
            dlg.setNegativeButton(
                if (ristretta) R.string.access_non_si_accende else R.string.access_non_ora
            ) { _, _ ->
                if (ristretta) {
                    // On restricted devices the negative button sends the user to the app page
                    // instead of just closing. Elsewhere it only dismisses.
                    vaiA(PermessoAccessibilita.intentSchedaApp(this), R.string.access_a_mano_scheda)
                }
            }
        }
        // Only one dialog is shown per call. Each call builds a new one.
        dlg.show()
    }

    /**
     * aMano is a string resource id telling the user how to reach the page by hand.
     */
    private fun vaiA(intent: Intent, aMano: Int) {
        // Any exception from startActivity, such as no activity handling the intent, becomes a
        // long toast instead of a crash.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Se la pagina non si apre, si spiega come arrivarci a mano.
            Toast.makeText(this, getString(aMano), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each row is visible only when its permission is missing. For the microphone only
     * RECORD_AUDIO is checked, not the notifications permission.
     */
    private fun permessi() {
        val micOk = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // Accessibility is counted as granted only while the service is running.
        val overlayOk = Settings.canDrawOverlays(this)
        val accessOk = KeyboardWatcherService.isRunning()

        // Si mostra solo cio' che manca.
        findViewById<View>(R.id.riga_mic).visibility =
            if (micOk) View.GONE else View.VISIBLE
        findViewById<View>(R.id.riga_overlay).visibility =
            if (overlayOk) View.GONE else View.VISIBLE
        findViewById<View>(R.id.riga_access).visibility =
            if (accessOk) View.GONE else View.VISIBLE

        // Con tutti i permessi concessi spariscono anche il titolo e il gruppo.
        val tutti = micOk && overlayOk && accessOk
        // The section title and group hide only when all three checks pass; with at least one
        // missing they stay visible.
        findViewById<View>(R.id.titolo_permessi).visibility =
            if (tutti) View.GONE else View.VISIBLE
        findViewById<View>(R.id.gruppo_permessi).visibility =
            if (tutti) View.GONE else View.VISIBLE
    }

    /**
     * The request code and results are not inspected; the rows are rebuilt from the live
     * permission state.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // permessi reads the current state directly, so it is correct whether the user granted or
        // denied.
        permessi()
    }
}
