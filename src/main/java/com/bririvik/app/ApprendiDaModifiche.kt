package com.bririvik.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Orchestrazione di "impara dalle correzioni". Va letta insieme con
 * [OsservatoreCampo], che contiene la logica di decisione: qui resta tutto
 * cio' che tocca Android e la UI di domanda.
 */
object ApprendiDaModifiche {

    /**
     * Volatile so a write is seen by the next read on another thread. Only one observation exists
     * at a time, and apri replaces any open one.
     */
    @Volatile private var osservazione: OsservatoreCampo.Osservazione? = null
    private var quandoSiFerma: Runnable? = null
    /**
     * With SupervisorJob, one failing launch does not cancel the scope for later confirmations or
     * learning runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val principale by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Coppie rifiutate dall'utente nella sessione corrente, per entrambe le
     * domande: la stessa correzione non va riproposta.
     */
    private val rifiutate: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()

    /** Apre l'osservazione su `dettato`, appena inserito nel campo a fuoco. */
    fun apri(dettato: String) {
        // Falls back to 0 when the service or the focused editable node is missing.
        val windowId = KeyboardWatcherService.getInstance()
            ?.focusedEditableNode()?.windowId ?: 0
        osservazione = OsservatoreCampo.Osservazione(dettato, windowId, System.currentTimeMillis())
        Log.i("BririVik", "[OSSERVA] aperta su finestra $windowId")
    }

    /** Valuta e chiude l'osservazione aperta prima di una nuova dettatura. */
    fun chiudiPerNuovaDettatura(ctx: Context) = valuta(ctx, nuovaDettatura = true)

    /** Il testo del campo e' cambiato: aggiorna l'osservazione e riarma il timer di pausa. */
    fun testoCambiato(ctx: Context, testo: String? = null) {
        val obs = osservazione ?: return
        // Il testo del campo e' la fonte di verita', quello dell'evento
        // solo la riserva.
        try {
            val snap = TextInserter.snapshot()
            val daCampo = snap?.text
            // Event text is used only when the snapshot or its text is null. When the field can be
            // read, its text always wins.
            val daEvento = daCampo ?: testo
            if (daCampo != null && testo != null && daCampo != testo) {
                Log.i("BririVik", "[OSSERVA] campo='${daCampo.take(40)}' evento='${testo.take(40)}' -> vince il campo")
            }
            OsservatoreCampo.testoCambiato(obs, daEvento)
        } catch (e: Exception) {
            // Senza lettura del campo si salta questo cambiamento.
            Log.w("BririVik", "[OSSERVA] lettura saltata: ${e.message}")
            // Returning before the timer is re-armed means a failed read does not push back the
            // pause check.
            return
        }
        // Cancel the previous timer first. Otherwise every change would leave its own callback
        // pending, and the oldest would fire 1500 ms after the first keystroke.
        annullaPausa()
        // The Runnable clears its own reference before judging, so annullaPausa inside valuta does
        // not try to remove a callback that is already running. Each text change restarts the
        // wait, so valuta runs only after 1500 ms with no further change.
        quandoSiFerma = Runnable { quandoSiFerma = null; Log.i("BririVik", "[OSSERVA] ${OsservatoreCampo.PAUSA_MS}ms senza scrivere: giudico"); valuta(ctx, smessoDiScrivere = true) }
        principale.postDelayed(quandoSiFerma!!, OsservatoreCampo.PAUSA_MS)
    }

    private fun annullaPausa() {
        quandoSiFerma?.let { principale.removeCallbacks(it) }
        quandoSiFerma = null
    }

    /** Cambio di finestra/campo a tastiera visibile. */
    fun fuocoCambiato(ctx: Context) {
        if (osservazione != null) {
            annullaPausa()
            valuta(ctx)
        }
    }

    private fun valuta(ctx: Context, nuovaDettatura: Boolean = false, smessoDiScrivere: Boolean = false) {
        val obs = osservazione ?: return
        val decisione = try {
            val windowId = KeyboardWatcherService.getInstance()
                ?.focusedEditableNode()?.windowId ?: 0
            OsservatoreCampo.decidi(obs, windowId, System.currentTimeMillis(), nuovaDettatura, smessoDiScrivere)
        } catch (e: Exception) {
            Log.w("BririVik", "[OSSERVA] giro fallito: ${e.message}")
            // A failed round drops the observation and learns nothing. A timer still pending then
            // finds it null and returns.
            osservazione = null
            return
        }
        // Still open: keep the observation and any armed timer.
        if (decisione.aperta) return
        annullaPausa()
        osservazione = null
        Log.i("BririVik", "[OSSERVA] chiusa: ${decisione.chiusura}" +
            if (decisione.imparare) " | il testo e' cambiato" else "")
        if (!decisione.imparare) return
        // Automatic learning goes ahead only when modificheAffidabili approves the pair. Otherwise
        // nothing is applied.
        val (ok, motivo) = UserDictionary.modificheAffidabili(obs.dettato, decisione.testo)
        if (!ok) {
            Log.i("BririVik", "[IMPARA] automatico, non affidabile: $motivo")
            return
        }
        applica(ctx, obs.dettato, decisione.testo, silenzioso = true)
    }

    /**
     * Se ci sono cambi di grafia da chiedere, mostra una bolla alla volta.
     * Ritorna true se ha proposto (o messo in sospeso) almeno un cambio, e
     * il chiamante rinuncia all'apprendimento automatico.
     */
    internal fun chiediCambiGrafia(ctx: Context, coppie: List<Pair<String, String>>): Boolean {
        // Returns false when the list is empty or every pair was rejected this session, letting
        // the caller move on.
        val prima = coppie.firstOrNull { it !in rifiutate } ?: return false
        // Senza bolla la domanda resta in sospeso e si ripropone appena la
        // bolla c'e'.
        if (!domandaGrafia(ctx, prima))
            // Only one question can be pending, so this overwrites any earlier one.
            Prefs.setDomandaInSospeso(ctx, Triple(Prefs.DOMANDA_GRAFIA, prima.first, prima.second))
                .also { Log.i("BririVik", "[GRAFIA] niente bolla: '${prima.first}' tenuta in sospeso, si richiede appena la bolla c'e'") }
        return true
    }

    /**
     * Stesso schema per le parole nuove: se la dettatura ne ha una
     * candidata, mostra la domanda e rinuncia all'apprendimento automatico.
     * Una parola alla volta, una domanda alla volta.
     */
    internal fun proponiDiImparare(ctx: Context, coppie: List<Pair<String, String>>): Boolean {
        val prima = coppie.firstOrNull { it !in rifiutate } ?: return false
        // Stesso trattamento della domanda sulla grafia: senza bolla si aspetta,
        // con la coppia pronta a riapparire.
        if (!domandaImpara(ctx, prima))
            Prefs.setDomandaInSospeso(ctx, Triple(Prefs.DOMANDA_IMPARA, prima.first, prima.second))
                .also { Log.i("BririVik", "[IMPARA] niente bolla: '${prima.second}' tenuta in sospeso, si propone appena la bolla c'e'") }
        return true
    }

    /**
     * Se c'e' una domanda rimasta in sospeso perche' la bolla non c'era,
     * riproponila.
     */
    fun riprovaDomandaInSospeso(ctx: Context) {
        // The types are those written by chiediCambiGrafia and proponiDiImparare.
        val (tipo, originale, corretto) = Prefs.domandaInSospeso(ctx) ?: return
        val coppia = originale to corretto
        // A pair rejected after being stored as pending is dropped without being asked again.
        if (coppia in rifiutate) {
            Prefs.setDomandaInSospeso(ctx, null)
            return
        }
        val mostrata = when (tipo) {
            Prefs.DOMANDA_GRAFIA -> domandaGrafia(ctx, coppia)
            Prefs.DOMANDA_IMPARA -> domandaImpara(ctx, coppia)
            else -> { Prefs.setDomandaInSospeso(ctx, null); false } // tipo sconosciuto
        }
        // Mostrata: non e' piu' in sospeso; altrimenti si resta in attesa.
        if (mostrata) {
            Prefs.setDomandaInSospeso(ctx, null)
            Log.i("BririVik", "[DOMANDA] in sospeso ripresentata ($tipo): '$corretto'")
        }
    }

    /** @return true se la domanda e' stata mostrata agli occhi dell'utente. */
    private fun domandaImpara(ctx: Context, coppia: Pair<String, String>): Boolean {
        val (originale, corretto) = coppia
        val bubble = BubbleOverlay.current ?: return false
        bubble.mostraDomanda(
            testo = "Hai corretto \"$originale\" in \"$corretto\". Lo imparo, così non lo sbaglio più?",
            confermaLabel = "Sì, impara",
            rifiutaLabel = "No",
            onConferma = {
                scope.launch {
                    // An exception counts as not learned, so the label reports the failure instead
                    // of crashing the coroutine.
                    val appreso = runCatching {
                        UserDictionary.imparaApprovata(ctx, originale, corretto)
                    }.getOrDefault(false)
                    BubbleOverlay.current?.mostraEtichetta(
                        if (appreso) "Imparato: \"$corretto\". Non lo sbaglio più."
                        else "Non sono riuscito a imparare \"$corretto\""
                    )
                    Prefs.setDomandaInSospeso(ctx, null)
                    if (appreso && CloudSyncManager.hasAccount(ctx))
                        // Sync errors are ignored here; the word is already learned locally.
                        runCatching { CloudSyncManager.syncDictionary(ctx) }
                }
            },
            onRifiuta = {
                rifiutate += coppia
                Prefs.setDomandaInSospeso(ctx, null)
                Log.i("BririVik", "[IMPARA] '$corretto' non imparato: l'utente ha detto no")
            },
        )
        // True once the question is handed to the bubble. The answer arrives later through the
        // callbacks.
        return true
    }

    /** @return true se la domanda e' stata mostrata agli occhi dell'utente. */
    private fun domandaGrafia(ctx: Context, coppia: Pair<String, String>): Boolean {
        val (originale, corretto) = coppia
        val bubble = BubbleOverlay.current ?: return false
        bubble.mostraDomanda(
            testo = "Il vocabolario dice \"$originale\", tu hai scritto \"$corretto\". Lo scrivo \"$corretto\" d'ora in poi?",
            confermaLabel = "Sì",
            rifiutaLabel = "No",
            onConferma = {
                scope.launch {
                    val fatto = runCatching {
                        UserDictionary.cambiaGrafia(ctx, originale, corretto)
                    }.getOrDefault(false)
                    BubbleOverlay.current?.mostraEtichetta(
                        if (fatto) "D'ora in poi scrivo \"$corretto\""
                        else "Non sono riuscito a cambiare \"$originale\""
                    )
                    if (fatto && CloudSyncManager.hasAccount(ctx))
                        runCatching { CloudSyncManager.syncDictionary(ctx) }
                }
            },
            onRifiuta = {
                rifiutate += coppia
                Prefs.setDomandaInSospeso(ctx, null)
                Log.i("BririVik", "[GRAFIA] '$originale' confermata: '$corretto' scartata")
            },
        )
        return true
    }

    private fun applica(ctx: Context, originale: String, corretto: String, silenzioso: Boolean = false) {
        scope.launch {
            try {
                val r = UserDictionary.learnCorrections(ctx, originale, corretto, silenzioso)
                // Stored only after learnCorrections returns without throwing.
                Prefs.setLastTranscription(ctx, corretto)
                // La grafia ha la precedenza sull'imparare: una domanda alla volta.
                val grafia = chiediCambiGrafia(ctx, r.daChiedere)
                // Ask about new words only if no spelling question was raised, so at most one
                // question is shown.
                val impara = if (!grafia) proponiDiImparare(ctx, r.daProporre) else false
                // Senza domande si mostra un riepilogo; in modalita' silenziosa
                // solo se qualcosa e' stato appreso.
                if (!grafia && !impara && (!silenzioso || r.learned.isNotEmpty())) {
                    BubbleOverlay.current?.mostraEtichetta(
                        messaggio(r),
                        durataMs = 4000L,
                    )
                }
                Log.i("BririVik", "[IMPARA] appresi=${r.learned.size} scartati=${r.skippedGrammar}")
                if (r.learned.isNotEmpty() && CloudSyncManager.hasAccount(ctx)) {
                    runCatching { CloudSyncManager.syncDictionary(ctx) }
                        .onFailure { Log.w("BririVik", "cloud sync: ${it.message}") }
                }
            } catch (e: Exception) {
                Log.w("BririVik", "[IMPARA] fallito: ${e.message}")
                if (!silenzioso) BubbleOverlay.current?.mostraEtichetta("Non sono riuscito a imparare")
            }
        }
    }

    /**
     * With five learned terms a, b, c, d, e the message reads "Imparato: a, b, c e altri 2." With
     * three or fewer, the count is omitted.
     */
    fun messaggio(res: UserDictionary.LearnResult): String = when {
        res.learned.isNotEmpty() ->
            // Al massimo tre termini per nome, gli altri si contano.
            "Imparato: ${res.learned.take(3).joinToString(", ")}${(res.learned.size - 3)
                .let { if (it > 0) " e altri $it" else "" }}. Non li sbaglio piu'."
        // Reached only when nothing was learned.
        res.skippedGrammar > 0 -> "Erano correzioni grammaticali: le sistema gia' il correttore"
        else -> "Non ho trovato termini da imparare"
    }
}
