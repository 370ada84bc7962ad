package com.bririvik.app

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chiude la registrazione della correzione vocale, la manda a
 * CloudSyncManager.correct insieme a selezione, contesto e dizionario
 * personale, e applica il risultato al campo.
 */
suspend fun DictationService.finishCorrection(
    rec: Recorder,
    selezione: String,
    contesto: String,
    snap: TextInserter.FieldSnapshot,
) {
    // File audio inviato: viene cancellato alla fine in ogni caso.
    var audioFile: File? = null
    try {
        val tStop = System.currentTimeMillis()
        val pcm = rec.stop()
        // Encoder and file are detached before any early return, so this call alone must finish or
        // delete them.
        val enc = flacEnc
        val correzioneFile = flacFile
        flacEnc = null
        flacFile = null

        // Fewer than 4000 PCM bytes counts as silence.
        if (pcm.size < 4000) {
            enc?.finish()
            correzioneFile?.delete()
            showLabel("Non ho sentito nulla", BubbleOverlay.DURATA_ETICHETTA_MS)
            return
        }

        // Se il FLAC non è disponibile o non si chiude bene, ripiego su un WAV.
        val audio = if (enc != null && correzioneFile != null && enc.finish()) {
            correzioneFile
        } else {
            correzioneFile?.delete()
            File(cacheDir, "correction.wav").also { Recorder.writeWav(pcm, it) }
        }
        audioFile = audio

        val r = CloudSyncManager.correct(
            this, audio, Prefs.language(this),
            selezione, contesto, UserDictionary.allTerms(this),
        )
        Log.i("BririVik", "[VOCE] ${System.currentTimeMillis() - tStop}ms | modo=${r.optString("mode")} " +
            "via=${r.optString("via")} sentito='${r.optString("heard").take(60)}'")

        if (!r.optBoolean("ok")) {
            // Audio scartato: il testo non viene toccato.
            Log.i("BririVik", "[VOCE] scartata: ${r.optString("reason")}")
            showLabel("Non ho capito, riprova", BubbleOverlay.DURATA_ETICHETTA_MS)
            return
        }
        applicaCorrezione(r.optString("mode"), r.optString("wrong"), r.optString("right"), snap)

    } catch (e: CloudSync.QuotaExhausted) {
        showLabel(perche(e.quota), BubbleOverlay.DURATA_ETICHETTA_MS)
    } catch (e: Exception) {
        Log.w("BririVik", "[VOCE] correzione fallita: ${e.message}")
        showLabel("Correzione non riuscita", BubbleOverlay.DURATA_ETICHETTA_MS)
    } finally {
        // Runs after early returns too, so correction state is always reset.
        audioFile?.delete()
        modoCorrezione = false
        fixSnapshot = null
        fixSelezione = ""
        fixContesto = ""
        // The final stop check runs on the main thread.
        withContext(Dispatchers.Main) { finishCorrectionOnMain() }
    }
}

private fun DictationService.finishCorrectionOnMain() {
    // Stop only when no stop task, visible bubble, listening or correction remains.
    if (stopTask == null && !vistaBolla.isVisible && !listening && !correggendo) stopSelf()
}
