package com.bririvik.app

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File

/**
 * Regia unica dell'account cloud dell'app. Tiene la sessione in memoria, la
 * persiste in Prefs e la rinnova dal refresh token salvato quando serve.
 */
object CloudSyncManager {

    @Volatile private var session: CloudSync.Session? = null

    // Chiave del diario delle cancellazioni nelle Prefs.
    private const val KEY_LAPIDI = "dictionary_deleted_json"

    fun isLoggedIn() = session != null
    /**
     * Unlike isLoggedIn, this is true with only a stored refresh token, before any session has
     * been restored.
     */
    fun hasAccount(ctx: Context): Boolean =
        session != null || Prefs.cloudRefreshToken(ctx).isNotBlank()

    fun email(ctx: Context): String? = session?.email ?: Prefs.cloudEmail(ctx)

    fun signUp(ctx: Context, email: String, password: String) {
        // If signUp throws, the previous session and Prefs are kept.
        session = CloudSync.signUp(email, password); persist(ctx)
    }
    fun login(ctx: Context, email: String, password: String) {
        session = CloudSync.signIn(email, password); persist(ctx)
    }
    fun logout(ctx: Context) {
        session = null; Prefs.clearCloudSession(ctx)
    }
    fun adoptSession(ctx: Context, s: CloudSync.Session) {
        session = s; persist(ctx)
    }

    /** Sessione in memoria, o ricostruita dal refresh token salvato. */
    fun ensureSession(ctx: Context): CloudSync.Session {
        session?.let { return it }
        synchronized(rinnovo) {
            // Checked again inside the lock: another thread may have restored the session while
            // this one was waiting.
            session?.let { return it }
            val rt = Prefs.cloudRefreshToken(ctx)
            if (rt.isBlank()) throw CloudSync.CloudException("Nessun account collegato")
            val s = rinnova(ctx, rt)
            Log.i("BririVik", "sessione ripristinata dal token salvato (${s.email})")
            return s
        }
    }

    /**
     * Rinnova la sessione dal refresh token. Se il server la rifiuta l'account
     * si sgancia; un rinnovo soltanto rimandato non butta via il token salvato.
     */
    private fun rinnova(ctx: Context, rt: String): CloudSync.Session {
        try {
            val s = CloudSync.refresh(rt)
            session = s; persist(ctx); return s
        } catch (rejected: CloudSync.AuthRejected) {
            // Il server ha CHIUSO la sessione: si sgancia l'account.
            Log.w("BririVik", "sessione chiusa dal server, serve rientrare: ${rejected.message}")
            // Clearing Prefs here makes hasAccount false, so later calls fail fast until the user
            // logs in again.
            session = null; Prefs.clearCloudSession(ctx); throw rejected
        } catch (e: Exception) {
            // Il refresh non è riuscito: niente rete, server giù, risposta
            // illeggibile. Il token potrebbe essere ancora valido: lo si
            // PRESERVA per la prossima volta che la rete c'è.
            Log.i("BririVik", "rinnovo sessione rimandato (${e.message})")
            // Neither session nor Prefs is touched, so hasAccount stays true and the next
            // ensureSession retries with the same token.
            throw e
        }
    }

    /** Ripristina silenziosamente la sessione salvata. */
    fun restore(ctx: Context): Boolean = try {
        ensureSession(ctx)
        true
    } catch (e: Exception) {
        // Any failure gives false, whether the network is missing or the account was unlinked.
        false
    }

    /**
     * Pull-merge-push del dizionario. I lapidi (le cancellazioni) viaggiano
     * col dizionario: senza, una parola cassata su un telefono rivive al
     * pull del giro dopo. Persistono nelle Prefs.
     */
    fun syncDictionary(ctx: Context): Int = withRefresh(ctx) { syncOnce(ctx, it) }

    /** Lascia la lapide della parola cancellata nel diario delle cancellazioni. */
    fun segnaCancellato(ctx: Context, termine: String) {
        val lapidi = Lapidi.segna(
            Lapidi.fromJson(Prefs.sp(ctx).getString(KEY_LAPIDI, "{}")), listOf(termine))
        Prefs.sp(ctx).edit().putString(KEY_LAPIDI, Lapidi.toJson(lapidi).toString()).apply()
    }

    /** Toglie la lapide della voce, se c'era. */
    fun togliLapide(ctx: Context, termine: String) {
        val lapidi = Lapidi.fromJson(Prefs.sp(ctx).getString(KEY_LAPIDI, "{}")).toMutableMap()
        // Prefs are written only when a tombstone was actually removed.
        if (lapidi.remove(Lapidi.chiave(termine)) != null)
            Prefs.sp(ctx).edit().putString(KEY_LAPIDI, Lapidi.toJson(lapidi).toString()).apply()
    }

    private fun syncOnce(ctx: Context, s: CloudSync.Session): Int {
        val locale = UserDictionary.load(ctx)
        val localiDel = Lapidi.fromJson(Prefs.sp(ctx).getString(KEY_LAPIDI, "{}"))
        val (remoto, delRemoto) = CloudSync.pullDictionaryFull(s)
        val (uniti, delUniti) = CloudSync.mergeFull(locale, remoto, localiDel, delRemoto)
        // Le contraddizioni si riparano prima di pubblicare; la lista riparata
        // è anche quella che si salva in locale.
        val (pulito, riparazioni) = UserDictionary.normalizza(uniti)
        if (riparazioni.isNotEmpty())
            Log.i("BririVik", "[SYNC] riparate ${riparazioni.size} contraddizioni prima di pubblicare: ${riparazioni.take(3)}")
        // The push comes before any local save. If it throws, the local dictionary, the tombstones
        // and the last-sync time stay as they were, and the next sync merges again.
        CloudSync.pushDictionary(s, pulito, delUniti)
        UserDictionary.save(ctx, pulito)
        Prefs.sp(ctx).edit().putString(KEY_LAPIDI, Lapidi.toJson(delUniti).toString()).apply()
        Prefs.setUltimoSync(ctx, Lapidi.adesso())
        // This is the number of entries after repair, which can differ from the merged count.
        return pulito.size
    }

    fun quota(ctx: Context): JSONObject =
        withRefresh(ctx) { s -> CloudSync.quota(s) }

    fun dictate(ctx: Context, audio: File, language: String, vocabPrompt: String,
                vocabSection: String, variants: String, vocabTerms: String, vocabTermsManual: String,
                proofread: Boolean, level: String, backtrack: Boolean,
                vadVoce: Boolean, appKind: String = "", outputLanguage: String = "same"): JSONObject =
        withRefresh(ctx) { s -> CloudSync.dictate(s, audio, language, vocabPrompt, vocabSection,
            variants, vocabTerms, vocabTermsManual, proofread, level, backtrack, vadVoce, appKind, outputLanguage) }

    fun gettoneRubinetto(ctx: Context, vocabTerms: String, language: String): JSONObject =
        withRefresh(ctx) { s -> CloudSync.gettoneRubinetto(s, vocabTerms, language) }

    fun correggiTesto(ctx: Context, testo: String, secondiAudio: Double, paroleAsr: String,
                      language: String, vocabSection: String, variants: String, vocabTerms: String,
                      vocabTermsManual: String, proofread: Boolean, level: String,
                      backtrack: Boolean, appKind: String,
                      outputLanguage: String): JSONObject =
        withRefresh(ctx) { s -> CloudSync.correggiTesto(s, testo, secondiAudio, paroleAsr,
            language, vocabSection, variants, vocabTerms, vocabTermsManual,
            proofread, level, backtrack, appKind, outputLanguage) }

    fun correct(ctx: Context, audio: File, language: String, selection: String,
                context: String, vocabTerms: String): JSONObject =
        withRefresh(ctx) { s -> CloudSync.correct(s, audio, language, selection, context, vocabTerms) }

    // Un rinnovo alla volta: due chiamate non devono inviare insieme lo
    // stesso refresh token.
    private val rinnovo = Any()

    /**
     * Esegue una chiamata in cloud con la sessione corrente. Se il server
     * risponde 401 (e non ha chiuso la sessione), si rinnova e si ripete
     * una volta sola.
     */
    private fun <T> withRefresh(ctx: Context, fn: (CloudSync.Session) -> T): T {
        val corrente = ensureSession(ctx)
        return try {
            fn(corrente)
        } catch (e: CloudSync.CloudException) {
            // Only a plain 401 counts as expired. AuthRejected means the server closed the
            // session, and rinnova has already unlinked the account, so it is rethrown unchanged.
            val scaduto = e !is CloudSync.AuthRejected &&
                (e.message?.contains("401") == true)
            if (!scaduto) throw e
            // This is the single retry. Any exception from this second call, even another 401,
            // goes straight to the caller.
            fn(rinnovaScaduta(ctx, corrente))
        }
    }

    /** Rinnova DOPO un 401, accodandosi se un altro thread sta già rinnovando. */
    private fun rinnovaScaduta(ctx: Context, scaduta: CloudSync.Session): CloudSync.Session {
        // Waiting on the same lock as ensureSession means a refresh already running in another
        // thread finishes before this one decides whether a refresh is still needed.
        synchronized(rinnovo) {
            // Se nel frattempo un altro thread ha già messo una sessione
            // NUOVA (diversa da quella che ha dato 401), si usa quella:
            // niente rinnovi doppi con lo stesso refresh token.
            session?.let { s ->
                if (s.accessToken != scaduta.accessToken) return s
            }
            // The in-memory session is preferred over the expired one because it may hold a newer
            // refresh token. The token stored in Prefs is used only when that one is blank.
            val rt = (session ?: scaduta).refreshToken.ifBlank {
                Prefs.cloudRefreshToken(ctx)
            }
            if (rt.isBlank()) throw CloudSync.CloudException("Nessun account collegato")
            return rinnova(ctx, rt)
        }
    }

    private fun persist(ctx: Context) {
        // Does nothing when there is no session, so it never clears the stored data.
        session?.let { Prefs.setCloudSession(ctx, it.refreshToken, it.email, it.userId) }
    }
}
