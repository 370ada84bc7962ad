package com.bririvik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Servizio in primo piano della dettatura. Tiene la bolla finche' c'e' la tastiera; un tocco
 * registra, il tocco dopo manda l'audio a [runFinishRecording] (dettatura) o a [finishCorrection]
 * (correzione vocale della selezione).
 */
class DictationService : Service() {

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private lateinit var bolla: BubbleOverlay
    private var rec: Recorder? = null

    // La registrazione in corso: chi la chiude li prende e li azzera.
    internal var rubinetto: Rubinetto? = null
    internal var flacEnc: CodificatoreFlac? = null
    internal var flacFile: File? = null
    /** Codice del registro di scrittura dell'app in uso, preso all'avvio della registrazione. */
    internal var registroDettatura = ""

    /** Microfono aperto. */
    internal var listening = false
    /** Dettatura in elaborazione (trascrizione e correzione del testo). */
    internal var correggendo = false

    // Correzione vocale: fotografia del campo, selezione e testo del campo come contesto.
    internal var modoCorrezione = false
    internal var fixSnapshot: TextInserter.FieldSnapshot? = null
    internal var fixSelezione = ""
    internal var fixContesto = ""

    /** Arresto rimandato dopo che la tastiera se n'e' andata; null se non ce n'e'. */
    internal var stopTask: Runnable? = null

    /** La bolla: `isVisible` dice se e' sullo schermo. */
    internal val vistaBolla get() = bolla.vista

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        istanza = this
        bolla = BubbleOverlay(this)
        Suoni.prepara(this)
    }

    /** Avviato da KeyboardWatcherService quando compare la tastiera: bolla su. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CANALE, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
        val avviso = Notification.Builder(this, CANALE).setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.notif_title)).setContentText(getString(R.string.notif_text))
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 30) startForeground(1, avviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(1, avviso)
        stopTask?.let(main::removeCallbacks)
        stopTask = null
        bolla.mostra()
        // Con la bolla di nuovo sullo schermo si ripropone la domanda rimasta in sospeso.
        ApprendiDaModifiche.riprovaDomandaInSospeso(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        istanza = null
        stopTask?.let(main::removeCallbacks)
        rec?.stop()
        bolla.nascondi()
        scope.cancel()
        super.onDestroy()
    }

    /** Tocco sulla bolla: avvia la registrazione, o la chiude e la manda a elaborare. */
    internal fun tocca() {
        val r = rec
        if (r != null) chiudi(r)
        else if (!correggendo && !modoCorrezione) registra()
    }

    private fun registra() {
        // Con del testo selezionato il parlato e' una correzione di quella selezione.
        val snap = TextInserter.snapshot()
        val selezione = snap?.selection.orEmpty()
        val correzione = selezione.isNotEmpty()
        val file = File(cacheDir, if (correzione) "correction.flac" else "dictation.flac")
        val enc = runCatching { CodificatoreFlac(file) }.getOrNull()
        val tap = if (!correzione && Prefs.rubinetto(this) && CloudSyncManager.hasAccount(this))
            Rubinetto({ destinazione() }) else null
        val r = Recorder { b, n -> enc?.aggiungi(b, n); tap?.aggiungi(b, n) }
        try {
            r.start()
        } catch (e: Exception) {
            Log.w("BririVik", "microfono non disponibile: ${e.message}")
            tap?.annulla(); enc?.finish(); file.delete()
            toastMain("Microfono non disponibile")
            return
        }
        rec = r; listening = true
        flacEnc = enc; flacFile = file; rubinetto = tap
        modoCorrezione = correzione
        if (correzione) { fixSnapshot = snap; fixSelezione = selezione; fixContesto = snap?.text.orEmpty() }
        registroDettatura = RegistroScrittura.codiceAttivo(this, KeyboardWatcherService.pacchettoAttivo)
        if (Prefs.suoniAbilitati(this)) Suoni.avvio()
        bolla.stato(BubbleOverlay.Stato.REGISTRA)
        scope.launch { if (correzione) CloudSync.prewarmCorrection() else CloudSync.prewarmDictation() }
    }

    private fun chiudi(r: Recorder) {
        rec = null; listening = false
        bolla.stato(BubbleOverlay.Stato.ELABORA)
        val snap = fixSnapshot
        if (modoCorrezione && snap != null) {
            val selezione = fixSelezione
            val contesto = fixContesto
            scope.launch {
                finishCorrection(r, selezione, contesto, snap)
                withContext(Dispatchers.Main) { resetDictationUi() }
            }
        } else {
            correggendo = true
            scope.launch { runFinishRecording(r) }
        }
    }

    /** Il gettone del backend `{"url", "headers", "config"}` come destinazione del rubinetto. */
    private fun destinazione(): Rubinetto.Destinazione {
        val g = CloudSyncManager.gettoneRubinetto(this, UserDictionary.allTerms(this), Prefs.language(this))
        val h = g.optJSONObject("headers") ?: JSONObject()
        return Rubinetto.Destinazione(g.getString("url"),
            h.keys().asSequence().associateWith { h.getString(it) }, g.optJSONObject("config") ?: JSONObject())
    }

    /** Fine dell'elaborazione: bolla a riposo; se intanto la bolla e' stata tolta, via anche il servizio. */
    internal fun resetDictationUi() {
        correggendo = false
        bolla.stato(BubbleOverlay.Stato.RIPOSO)
        if (stopTask == null && !vistaBolla.isVisible && !listening) stopSelf()
    }

    /** La tastiera se n'e' andata: fra poco via la bolla e, se non sta elaborando, il servizio. */
    internal fun fermaTraPoco() {
        if (stopTask != null) return
        stopTask = Runnable {
            stopTask = null
            if (correggendo || (modoCorrezione && !listening)) bolla.nascondi() else cleanupAndStop()
        }.also { main.postDelayed(it, RITARDO_STOP_MS) }
    }

    /** Chiude senza inviarla una registrazione in corso, toglie la bolla e ferma il servizio. */
    internal fun cleanupAndStop() {
        rec?.stop()
        rec = null; listening = false
        rubinetto?.annulla(); rubinetto = null
        flacEnc?.finish(); flacFile?.delete()
        flacEnc = null; flacFile = null
        modoCorrezione = false; fixSnapshot = null
        bolla.nascondi()
        stopSelf()
    }

    internal fun toastMain(msg: String) {
        main.post { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
    }

    /** Perche' il piano ferma la dettatura, dalla quota della risposta 402. */
    internal fun perche(quota: JSONObject?): String {
        val s = Piano.leggi(quota) ?: return getString(R.string.quota_sconosciuta)
        return getString(when (s.blocco) {
            Piano.Blocco.PROVA_FINITA -> R.string.quota_prova_finita
            Piano.Blocco.ABBONAMENTO_SCADUTO -> R.string.quota_scaduto
            Piano.Blocco.SERVE_ABBONAMENTO -> R.string.quota_serve_abbonamento
            Piano.Blocco.TETTO_RAGGIUNTO ->
                if (s.metroPieno == Piano.Metro.MINUTI) R.string.quota_tetto_minuti else R.string.quota_tetto
            else -> R.string.quota_sconosciuta
        })
    }

    /** Applica la correzione vocale: [wrong] (o, se vuoto, la selezione) diventa [right] nel campo. */
    internal suspend fun applicaCorrezione(mode: String, wrong: String, right: String, snap: TextInserter.FieldSnapshot) {
        val via = wrong.ifBlank { snap.selection }
        val fatto = withContext(Dispatchers.Main) { TextInserter.replaceWord(via, right, snap) }
        Log.i("BririVik", "[VOCE] $mode: '$via' -> '$right' ${if (fatto) "applicata" else "non applicata"}")
        dictationServiceHapticMain(fatto)
        if (!fatto) showLabel("Non ho trovato \"$via\" nel campo", BubbleOverlay.DURATA_ETICHETTA_MS)
    }

    companion object {
        /** Il servizio in vita, o null: KeyboardWatcherService ci chiede l'arresto rimandato. */
        @Volatile internal var istanza: DictationService? = null
        private const val CANALE = "dettatura"
        private const val RITARDO_STOP_MS = 2000L
    }
}
