/*
 * Finishes a dictation once recording stops. It stops the recorder and settles the audio file as
 * either the FLAC or a WAV written from the PCM. The text comes from the incremental stream
 * (rubinetto) plus a cloud correction, or else from a full cloud dictation of the audio file.
 * Non-blank text then goes through hesitation removal, number conversion, learned corrections and
 * snippets, is inserted on the main thread, and feeds dictionary learning. Otherwise a toast
 * explains the failure. The finally block resets the dictation UI on the main thread on every
 * exit, including the early return.
 */
package com.bririvik.app

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suspend function: it switches to Dispatchers.Main only for text insertion and the UI reset, and
 * runs every other step on the caller's dispatcher.
 */
internal suspend fun DictationService.runFinishRecording(rec: Recorder) {
    try {
        val t0 = System.currentTimeMillis()
        val pcm = rec.stop()
        if (Prefs.suoniAbilitati(this)) Suoni.stop()
        // Rubinetto per il parlato incrementale: viene chiuso qui, su
        // qualunque percorso di fine (lungo o corto).
        val rubinetto = this.rubinetto
        // The stream, encoder and FLAC file are read into locals and their fields cleared first,
        // so every exit path below works only on this recording's copies.
        this.rubinetto = null
        val enc = flacEnc
        var audio: File? = flacFile
        flacEnc = null; flacFile = null
        // Sotto un quarto di secondo: e' un colpetto, non una dettatura
        if (pcm.size < 8_000) {
            rubinetto?.annulla()
            enc?.finish(); audio?.delete()
            toastMain("Registrazione troppo breve")
            return
        }
        // Keep the FLAC only when there is an encoder, a file, and finish() returns true.
        // Otherwise delete any partial FLAC and write a WAV from the PCM, so `audio` is either the
        // FLAC or a WAV.
        audio = enc?.takeIf { audio != null && it.finish() }?.let { audio }
            ?: run { audio?.delete(); File(cacheDir, "dictation.wav").also { Recorder.writeWav(pcm, it) } }
        // t1 is taken after the FLAC finish or WAV write, so the logged enc value covers stopping
        // and encoding.
        val t1 = System.currentTimeMillis()
        val asrPrompt = UserDictionary.buildAsrPrompt(this)
        Log.d("BririVik", "vocab ASR: '${asrPrompt.take(150)}'")
        var testoDettato: String? = null
        // The VAD result decides whether the stream is cancelled or closed, and it is also sent to
        // the full dictation as vadVoce.
        val parlato = RilevatoreVoce.contieneParlato(pcm)
        if (!parlato) {
            Log.i("BririVik", "[VAD] niente parlato riconoscibile: niente keywords al servizio")
        }
        var text = ""
        var sogliaSuperata = false
        var quotaEsaurita = false
        if (!parlato && rubinetto != null) rubinetto.annulla()
        val esito = if (parlato && rubinetto != null) rubinetto.chiudi() else null
        // esito is null when the stream was cancelled for lack of speech or chiudi() gave nothing.
        // The cause is logged, and the whole audio file is used instead.
        if (rubinetto != null && esito == null) {
            val why = rubinetto.guasto
            Log.i("BririVik", "[RUBINETTO] ${why ?: "senza testo"}: FLAC intero")
        }
        // Il rubinetto ha gia' trascritto il parlato: qui si chiede solo la
        // correzione. Se la correzione fallisce resta il testo grezzo.
        if (rubinetto != null && esito != null && esito.testo.isNotBlank()) {
            val tFinestra = System.currentTimeMillis()
            try {
                text = CloudSyncManager.correggiTesto(
                    ctx = this,
                    testo = esito.testo,
                    secondiAudio = esito.secondi,
                    paroleAsr = rubinetto.paroleNude(esito),
                    language = Prefs.language(this),
                    vocabSection = UserDictionary.buildProofreadSection(this),
                    variants = UserDictionary.allVariants(this),
                    vocabTerms = UserDictionary.allTerms(this),
                    vocabTermsManual = UserDictionary.manualTerms(this),
                    proofread = Prefs.proofreadEnabled(this),
                    level = Prefs.livelloCorrezione(this),
                    backtrack = Prefs.backtrack(this),
                    appKind = registroDettatura,
                    outputLanguage = Prefs.outputLanguage(this),
                ).optString("text").trim().ifBlank { esito.testo }
            } catch (e: CloudSync.QuotaExhausted) {
                // On exhausted quota, text stays empty. quotaEsaurita then skips the full
                // dictation below and the generic failure toast at the end.
                toastMain(perche(e.quota)); quotaEsaurita = true
            } catch (e: Exception) {
                Log.w("BririVik", "[RUBINETTO] correzione non riuscita: ${e.message}")
                text = esito.testo
            }
            testoDettato = esito.testo
            // Non-blank text here skips the full cloud dictation.
            sogliaSuperata = text.isNotBlank()
            Log.i("BririVik", "[RUBINETTO] ${esito.secondi}s di audio, " +
                "correzione ${System.currentTimeMillis() - tFinestra}ms dallo stop del microfono")
        }
        // Runs when there was no stream, the stream yielded no text, or the correction left text
        // blank, but only if the quota is not exhausted and an account exists.
        if (!sogliaSuperata && !quotaEsaurita && CloudSyncManager.hasAccount(this)) {
            try {
                val d = CloudSyncManager.dictate(
                    ctx = this,
                    audio = audio,
                    language = Prefs.language(this),
                    vocabPrompt = asrPrompt,
                    vocabSection = UserDictionary.buildProofreadSection(this),
                    variants = UserDictionary.allVariants(this),
                    vocabTerms = UserDictionary.allTerms(this),
                    vocabTermsManual = UserDictionary.manualTerms(this),
                    proofread = Prefs.proofreadEnabled(this),
                    level = Prefs.livelloCorrezione(this),
                    backtrack = Prefs.backtrack(this),
                    vadVoce = parlato,
                    appKind = registroDettatura,
                    outputLanguage = Prefs.outputLanguage(this),
                )
                text = d.optString("text").trim()
                testoDettato = d.optString("raw_text").trim()
                val q = d.optJSONObject("quota")
                val timing = d.optJSONObject("timing")
                val ver = d.optJSONObject("verified")
                val engArr = d.optJSONArray("engines")
                // The engine names are joined with "+", for example ["a","b"] gives "a+b". The
                // value is "?" when the array is missing.
                val engines = engArr?.let { a -> (0 until a.length()).joinToString("+") { a.optString(it) } } ?: "?"
                Log.i("BririVik", "[MOTORE] $engines | [TIMING] servizio: " +
                    "asr ${timing?.optInt("asr_ms")}ms + correzione ${timing?.optInt("proofread_ms")}ms" +
                    " | respinte ${ver?.optInt("rejected") ?: 0}" +
                    "${if (ver?.optBoolean("bailed_out") == true) " (annullata)" else ""}" +
                    " | piano ${q?.optString("plan")} ${q?.optInt("used")}/${q?.optInt("limit")}")
                sogliaSuperata = text.isNotBlank()
            } catch (e: CloudSync.QuotaExhausted) {
                toastMain(perche(e.quota)); quotaEsaurita = true
            } catch (e: Exception) { Log.w("BririVik", "servizio non disponibile: ${e.message}") }
        }
        if (sogliaSuperata) {
            // The audio file is deleted on both the success and failure branches.
            audio?.delete()
            // asr=t2-t1 measures whichever cloud path ran, correction or full dictation.
            val t2 = System.currentTimeMillis()
            // Testo grezzo per l'apprendimento: la trascrizione ASR, o il
            // testo finale se manca.
            if (testoDettato.isNullOrBlank()) testoDettato = text
            // Togli prima le esitazioni.
            var out = Esitazioni.togli(text)
            // Numeri a parole -> cifre.
            out = NumeriDettati.converti(out)
            val t3 = System.currentTimeMillis()
            // Text that is blank after hesitation removal skips corrections, snippets and learning
            // from the proofread.
            if (out.isNotBlank()) {
                // Correzioni apprese dal dizionario utente.
                out = UserDictionary.applyLearnedCorrections(this, out)
                // Snippet dell'utente.
                out = Snippets.applica(this, out)
                Prefs.setLastTranscription(this, out)
                UserDictionary.autoLearnFromProofread(this, testoDettato, out)
            }
            // The usage counts are updated even when the output is blank.
            UserDictionary.autoIncrementFromText(this, out)
            // The sync is launched on scope and not awaited, so insertion is not delayed by it.
            if (CloudSyncManager.hasAccount(this)) scope.launch { syncCloud() }
            if (out.isBlank()) { dictationServiceHapticMain(false); toastMain("Nessun parlato rilevato") }
            else {
                val inserito = withContext(Dispatchers.Main) { insertText(out) }
                dictationServiceHapticMain(inserito)
                // The toast says the text is in the clipboard and must be pasted by hand.
                if (!inserito) toastMain("Testo copiato negli appunti: incolla a mano")
                else {
                    // Inserito: avvia l'apprendimento dalle modifiche sul nuovo testo.
                    ApprendiDaModifiche.chiudiPerNuovaDettatura(this@runFinishRecording)
                    ApprendiDaModifiche.apri(out)
                }
            }
            // Integer division truncates the audio length, for example 80000 bytes logs 2s.
            Log.i("BririVik", "[TIMING] audio=${pcm.size/32000}s | enc=${t1-t0}ms " +
                "asr=${t2-t1}ms proof=${t3-t2}ms tot=${System.currentTimeMillis()-t0}ms")
        } else {
            audio?.delete()
            // When the quota ran out, the quota toast has already been shown, so no second message
            // is added.
            if (!quotaEsaurita) {
                if (!CloudSyncManager.hasAccount(this))
                    toastMain("Collega il tuo account BririVik per dettare")
                else toastMain("Servizio non raggiungibile: riprova fra poco")
            }
        }
    } catch (e: Exception) {
        // Any exception that escapes the steps above, including from rec.stop(), ends up here as a
        // single toast.
        toastMain("Dettatura fallita: ${e.message}")
    } finally {
        withContext(Dispatchers.Main) { resetDictationUi() }
    }
}
