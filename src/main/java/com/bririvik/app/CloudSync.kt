/*
 * Wraps every HTTP exchange with the backend in one singleton, and each call blocks the calling
 * thread until the response arrives. Password, PKCE and refresh sign-ins build a Session, and
 * every later call sends that session's access token as a Bearer header next to the anon key
 * header. All requests go through one shared OkHttp client; the dictate, correggiTesto and correct
 * calls use a derived copy with a longer read timeout. Failed responses become CloudException or a
 * subclass, and HTTP 402 from the function calls becomes QuotaExhausted. The dictionary section
 * pulls and pushes one row of entries and tombstones, and merges local and remote lists before the
 * tombstones are applied.
 */
package com.bririvik.app

import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client del backend: autenticazione, quota, dettatura via edge function e dizionario nel cloud.
 *  Usa una sola anon key pubblica; la sessione (access + refresh token) arriva dal chiamante. */
object CloudSync {

    /**
     * Base type for backend failures. Catching it also catches AuthRejected and
     * ConfermaEmailRichiesta, but not QuotaExhausted, which extends Exception directly and must be
     * caught separately.
     */
    open class CloudException(msg: String) : Exception(msg)

    /** Rifiuto definitivo della sessione durante il rinnovo. */
    class AuthRejected(msg: String) : CloudException(msg)

    /** Registrazione riuscita ma senza sessione: va confermata l'email. */
    class ConfermaEmailRichiesta(msg: String) : CloudException(msg)

    /**
     * userId and email may be empty strings when the server response has no user object.
     * pushDictionary sends userId as the row's user_id.
     */
    data class Session(val accessToken: String, val refreshToken: String, val userId: String, val email: String)

    /**
     * Trailing slashes are stripped so that the "$URL/..." concatenations below never produce a
     * double slash.
     */
    private val URL = BuildConfig.SUPABASE_URL.trimEnd('/')
    private val ANON = BuildConfig.SUPABASE_ANON_KEY
    private val JSON = "application/json".toMediaType()

    /**
     * True only when both values are non-blank. No other method checks this before building its
     * request.
     */
    fun isConfigured() = URL.isNotBlank() && ANON.isNotBlank()

    /**
     * Shared client with a 10 s connect timeout and a 20 s read timeout. The newBuilder copies
     * made for dictation and correction share its connection pool and change only the read
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ---- auth ----

    fun signUp(email: String, password: String): Session {
        // A custom senzaToken factory is passed to authPost. If the server accepts the
        // registration but returns no access_token, the caller gets ConfermaEmailRichiesta instead
        // of the generic error, and can tell this case apart from a real failure.
        return authPost("$URL/auth/v1/signup", JSONObject().put("email", email).put("password", password), email) {
            ConfermaEmailRichiesta(
                "Account creato. Apri l'email che ti abbiamo mandato per confermare l'indirizzo, poi torna qui e premi Accedi."
            )
        }
    }

    /**
     * Password grant. The email the user typed is passed on, so authPost puts it in the Session
     * instead of the one in the response.
     */
    fun signIn(email: String, password: String): Session =
        authPost("$URL/auth/v1/token?grant_type=password", JSONObject().put("email", email).put("password", password), email)

    /**
     * Handled outside authPost because failures are classified differently.
     * SessioneCloud.rifiutoDefinitivo decides from the status code whether the error is thrown as
     * AuthRejected or as a plain CloudException.
     */
    fun refresh(refreshToken: String): Session {
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        val req = Request.Builder().url("$URL/auth/v1/token?grant_type=refresh_token")
            .header("apikey", ANON).post(body.toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The body is cut to 200 characters so that a long error page does not flood the
                // message.
                val msg = "Rinnovo sessione fallito (${resp.code}): ${txt.take(200)}"
                throw if (SessioneCloud.rifiutoDefinitivo(resp.code)) AuthRejected(msg) else CloudException(msg)
            }
            val j = JSONObject(txt)
            // A 2xx answer without an access_token is still treated as a failure, and it is never
            // an AuthRejected.
            val at = j.optString("access_token").ifBlank { throw CloudException("Rinnovo senza access_token") }
            val u = j.optJSONObject("user")
            // If the response carries no new refresh token, the old one is kept. For example,
            // {"access_token":"a"} gives Session("a", refreshToken, "", "").
            return Session(at, j.optString("refresh_token").ifBlank { refreshToken },
                u?.optString("id").orEmpty(), u?.optString("email").orEmpty())
        }
    }

    // ---- accesso con Google (PKCE) ----

    /** URL della pagina di consenso; al termine il browser torna a [redirectUri]. */
    fun authorizeUrl(challenge: String, redirectUri: String): String =
        "$URL/auth/v1/authorize?provider=google" +
            "&redirect_to=" + URLEncoder.encode(redirectUri, "UTF-8") +
            "&code_challenge=$challenge&code_challenge_method=s256"

    /** Scambia il codice ricevuto e il verificatore PKCE con una sessione. */
    fun exchangePkce(code: String, codeVerifier: String): Session = authPost(
        "$URL/auth/v1/token?grant_type=pkce",
        JSONObject().put("auth_code", code).put("code_verifier", codeVerifier),
        email = ""
    )

    /** Costruisce la sessione da due token già ottenuti, leggendo l'utente dal cloud. */
    fun sessionFromTokens(accessToken: String, refreshToken: String): Session {
        // Reads the user record with a GET that uses the given access token. The refresh token is
        // not checked; it is copied into the Session as is.
        val req = Request.Builder().url("$URL/auth/v1/user")
            .header("apikey", ANON).header("Authorization", "Bearer $accessToken").get().build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            // Every failure here is a plain CloudException whatever the status code, so a 401 is
            // not turned into AuthRejected.
            if (!resp.isSuccessful) throw CloudException("Lettura utente fallita (${resp.code})")
            val j = JSONObject(txt)
            return Session(accessToken, refreshToken, j.optString("id"), j.optString("email"))
        }
    }

    /**
     * Shared path for sign-up, password and PKCE sign-in. It POSTs the JSON body with only the
     * anon key and no Bearer token. On a failed status, Registrazione.spiegaRifiuto may return a
     * message for the user. When it returns null, the message falls back to the code plus the
     * first 200 characters of the body.
     */
    private fun authPost(url: String, body: JSONObject, email: String,
                         senzaToken: () -> CloudException = { CloudException("Il server non ha aperto la sessione. Riprova.") }): Session {
        val req = Request.Builder().url(url).header("apikey", ANON)
            .post(body.toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw CloudException(Registrazione.spiegaRifiuto(resp.code, txt)
                    ?: "Accesso non riuscito (${resp.code}): ${txt.take(200)}")
            }
            val j = JSONObject(txt)
            // risposta senza access_token: la sessione non è stata aperta
            val at = j.optString("access_token").ifBlank { throw senzaToken() }
            val u = j.optJSONObject("user")
            // Unlike refresh, a missing refresh_token here becomes an empty string. The email
            // given by the caller wins when it is non-blank. exchangePkce passes "", so its email
            // comes from the response's user object.
            return Session(at, j.optString("refresh_token"),
                u?.optString("id").orEmpty(), email.ifBlank { u?.optString("email").orEmpty() })
        }
    }

    // ---- quota ----

    fun quota(session: Session): JSONObject {
        // Calls the my_quota RPC as a POST with an empty JSON object as body. The reply is parsed
        // with JSONObject, so a reply that is not a JSON object throws JSONException instead of
        // CloudException.
        val req = Request.Builder().url("$URL/rest/v1/rpc/my_quota")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .post("{}".toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw CloudException("Quota non leggibile (${resp.code}): ${txt.take(120)}")
            return JSONObject(txt)
        }
    }

    // ---- dettatura: multipart -> edge function ----

    /** 402: quota del piano esaurita; porta il JSON della quota, se leggibile. */
    class QuotaExhausted(msg: String, val quota: JSONObject?) : Exception(msg)

    /**
     * Uploads the audio file and the dictation settings as a multipart form to the dictate
     * function, and returns its JSON reply.
     */
    fun dictate(session: Session, audio: File, language: String,
                vocabPrompt: String, vocabSection: String, variants: String,
                vocabTerms: String, vocabTermsManual: String,
                proofread: Boolean, level: String, backtrack: Boolean,
                vadVoce: Boolean, appKind: String = "", outputLanguage: String = "same"): JSONObject {
        /**
         * The MIME type depends only on the file extension: "clip.flac" is sent as audio/flac, and
         * any other name, such as "clip.wav", as audio/wav.
         */
        val mt = if (audio.name.endsWith(".flac")) "audio/flac" else "audio/wav"
        /**
         * Booleans are sent as "1" or "0". The language, output_language, proofread, level and
         * backtrack fields are always present.
         */
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", audio.name, audio.asRequestBody(mt.toMediaType()))
            .addFormDataPart("language", language)
            .addFormDataPart("output_language", outputLanguage)
            .addFormDataPart("proofread", if (proofread) "1" else "0")
            .addFormDataPart("level", level)
            .addFormDataPart("backtrack", if (backtrack) "1" else "0")
        /**
         * Optional fields are added only when set, so the function sees them as absent rather than
         * empty. vad_voce is sent only when it is true.
         */
        if (vadVoce) mp.addFormDataPart("vad_voce", "1")
        if (vocabPrompt.isNotBlank()) mp.addFormDataPart("vocab_prompt", vocabPrompt)
        if (vocabSection.isNotBlank()) mp.addFormDataPart("vocab_section", vocabSection)
        if (variants.isNotBlank()) mp.addFormDataPart("variants", variants)
        if (vocabTerms.isNotBlank()) mp.addFormDataPart("vocab_terms", vocabTerms)
        if (appKind.isNotBlank()) mp.addFormDataPart("app_kind", appKind)
        // Sempre presente, anche vuoto.
        mp.addFormDataPart("vocab_terms_manual", vocabTermsManual)
        /**
         * The same endpoint also receives the text-only requests built by correggiTesto.
         */
        val req = Request.Builder().url("$URL/functions/v1/dictate")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .post(mp.build()).build()
        // timeout di lettura più lungo di quello del client condiviso
        client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build().newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            when {
                // The 402 check must come before isSuccessful. Parsing the quota is wrapped in
                // runCatching, so a body that is not JSON still gives QuotaExhausted, with a null
                // quota.
                resp.code == 402 -> throw QuotaExhausted("Quota del piano esaurita",
                    runCatching { JSONObject(txt).optJSONObject("quota") }.getOrNull())
                // Any other non-2xx answer becomes CloudException with the first 150 characters of
                // the body.
                !resp.isSuccessful -> throw CloudException("Dettatura fallita (${resp.code}): ${txt.take(150)}")
                else -> return JSONObject(txt)
            }
        }
    }

    /**
     * Posts vocab_terms and language as JSON. It keeps the shared client's 20 s read timeout and
     * maps 402 and other errors the same way dictate does.
     */
    fun gettoneRubinetto(session: Session, vocabTerms: String, language: String): JSONObject {
        val body = JSONObject().put("vocab_terms", vocabTerms).put("language", language)
        val req = Request.Builder().url("$URL/functions/v1/gettone-rubinetto")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .post(body.toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            when {
                resp.code == 402 -> throw QuotaExhausted("Quota del piano esaurita",
                    runCatching { JSONObject(txt).optJSONObject("quota") }.getOrNull())
                !resp.isSuccessful -> throw CloudException("Gettone del rubinetto (${resp.code}): ${txt.take(150)}")
                else -> return JSONObject(txt)
            }
        }
    }

    // Correzione di un testo già trascritto, inviata alla stessa function della dettatura.
    fun correggiTesto(session: Session, testo: String, secondiAudio: Double, paroleAsr: String,
                       language: String,
                       vocabSection: String, variants: String, vocabTerms: String,
                       vocabTermsManual: String, proofread: Boolean, level: String,
                       backtrack: Boolean, appKind: String, outputLanguage: String): JSONObject {
        // Sends already transcribed text with the fixed origine value "rubinetto" to the dictate
        // function, in place of an audio file.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("text", testo)
            .addFormDataPart("origine", "rubinetto")
            // secondi interi
            .addFormDataPart("secondi_audio", Math.round(secondiAudio).toString())
            .addFormDataPart("language", language)
            .addFormDataPart("output_language", outputLanguage)
            .addFormDataPart("proofread", if (proofread) "1" else "0")
            .addFormDataPart("level", level)
            .addFormDataPart("backtrack", if (backtrack) "1" else "0")
        // parole_asr is skipped both when blank and when it is exactly the empty JSON array "[]".
        if (paroleAsr.isNotBlank() && paroleAsr != "[]") mp.addFormDataPart("parole_asr", paroleAsr)
        if (vocabSection.isNotBlank()) mp.addFormDataPart("vocab_section", vocabSection)
        if (variants.isNotBlank()) mp.addFormDataPart("variants", variants)
        if (vocabTerms.isNotBlank()) mp.addFormDataPart("vocab_terms", vocabTerms)
        if (appKind.isNotBlank()) mp.addFormDataPart("app_kind", appKind)
        // Always sent, even when empty, as in dictate.
        mp.addFormDataPart("vocab_terms_manual", vocabTermsManual)
        val req = Request.Builder().url("$URL/functions/v1/dictate")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .post(mp.build()).build()
        // Read timeout of 60 s, half of the one used for audio dictation.
        client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build().newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            when {
                resp.code == 402 -> throw QuotaExhausted("Quota del piano esaurita",
                    runCatching { JSONObject(txt).optJSONObject("quota") }.getOrNull())
                !resp.isSuccessful -> throw CloudException("Correzione fallita (${resp.code}): ${txt.take(150)}")
                else -> return JSONObject(txt)
            }
        }
    }

    /** Riscrittura mirata di una selezione, sincrona; solleva in caso di errore. */
    fun correct(session: Session, audio: File, language: String,
                selection: String, context: String, vocabTerms: String): JSONObject {
        // Same extension rule for the MIME type as in dictate.
        val mt = if (audio.name.endsWith(".flac")) "audio/flac" else "audio/wav"
        // selection and context are always sent, even as empty strings. Only vocab_terms is
        // optional.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", audio.name, audio.asRequestBody(mt.toMediaType()))
            .addFormDataPart("language", language)
            .addFormDataPart("selection", selection)
            .addFormDataPart("context", context)
        if (vocabTerms.isNotBlank()) mp.addFormDataPart("vocab_terms", vocabTerms)

        // Goes to a separate correct function, but the 402 and error handling are the same as the
        // dictation calls.
        val req = Request.Builder().url("$URL/functions/v1/correct")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .post(mp.build()).build()
        client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build().newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            when {
                resp.code == 402 -> throw QuotaExhausted("Quota del piano esaurita",
                    runCatching { JSONObject(txt).optJSONObject("quota") }.getOrNull())
                !resp.isSuccessful -> throw CloudException("Correzione fallita (${resp.code}): ${txt.take(150)}")
                else -> return JSONObject(txt)
            }
        }
    }

    // ---- pre-scaldamento (best-effort) ----

    fun prewarmDictate() = prewarm("dictate")
    /**
     * Both prewarm helpers go through prewarm and give no feedback to the caller.
     */
    fun prewarmCorrect() = prewarm("correct")

    // ---- lingue: elenco fornito dalla function; solleva se non disponibile ----
    fun lingue(): JSONObject {
        // A plain GET with only the anon key, so it works without a session.
        val req = Request.Builder().url("$URL/functions/v1/lingue").header("apikey", ANON).build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw CloudException("Elenco lingue non disponibile (${resp.code})")
            return JSONObject(txt)
        }
    }

    /**
     * Sends a GET to the named function and closes the response without reading it. runCatching
     * swallows any exception, so a network failure never reaches the caller.
     */
    private fun prewarm(funzione: String) {
        // errori ignorati: serve solo a svegliare la function
        runCatching {
            client.newCall(Request.Builder().url("$URL/functions/v1/$funzione")
                .header("apikey", ANON).build()).execute().close()
        }
    }

    // ---- dizionario (tabella `dictionaries`) ----

    fun pullDictionaryFull(session: Session): Pair<List<UserDictionary.Entry>, Map<String, String>> {
        // prima con la colonna `deleted`; se il server la rifiuta (400) si riprova senza
        for (sel in listOf("entries,deleted,updated_at", "entries,updated_at")) {
            // Each pass of the loop tries one column list. The first pass asks for the deleted
            // tombstones too.
            val req = Request.Builder().url("$URL/rest/v1/dictionaries?select=$sel")
                .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
                .get().build()
            client.newCall(req).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                // return@use leaves only the use block, so on a 400 the loop goes on with the
                // select that has no deleted column. The 400 body is not inspected.
                if (resp.code == 400 && sel.contains("deleted")) return@use
                if (!resp.isSuccessful) throw CloudException("Pull fallito (${resp.code}): ${txt.take(200)}")
                val arr = JSONArray(txt)
                // No row means an empty dictionary and no tombstones, not an error.
                if (arr.length() == 0) return mutableListOf<UserDictionary.Entry>() to linkedMapOf<String, String>()
                // Only the first row of the result is read.
                val riga = arr.getJSONObject(0)
                val entries = riga.optJSONArray("entries")
                    ?: return mutableListOf<UserDictionary.Entry>() to linkedMapOf<String, String>()
                // On the fallback pass, or when the column is null, Lapidi.fromJson receives null.
                val deleted = Lapidi.fromJson(riga.optJSONObject("deleted")?.toString())
                return entriesFromJson(entries) to deleted
            }
        }
        return mutableListOf<UserDictionary.Entry>() to linkedMapOf<String, String>()
    }

    /**
     * Same request as the fallback pass of pullDictionaryFull, but it returns no tombstones.
     */
    fun pullDictionary(session: Session): List<UserDictionary.Entry> {
        val req = Request.Builder().url("$URL/rest/v1/dictionaries?select=entries,updated_at")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .get().build()
        client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw CloudException("Pull fallito (${resp.code}): ${txt.take(200)}")
            val arr = JSONArray(txt)
            if (arr.length() == 0) return mutableListOf()
            val entries = arr.getJSONObject(0).optJSONArray("entries") ?: return mutableListOf()
            return entriesFromJson(entries)
        }
    }

    /**
     * Upsert: on_conflict=user_id together with resolution=merge-duplicates asks the server to
     * update an existing row for this user rather than reject a duplicate.
     */
    fun pushDictionary(session: Session, entries: List<UserDictionary.Entry>, deleted: Map<String, String>? = null) {
        val body = JSONObject().put("user_id", session.userId).put("entries", entriesToJson(entries))
        // The deleted key is put in the body only when the map is non-null and non-empty;
        // otherwise the body has no deleted key at all.
        if (!deleted.isNullOrEmpty()) body.put("deleted", Lapidi.toJson(deleted))
        val req = Request.Builder().url("$URL/rest/v1/dictionaries?on_conflict=user_id")
            .header("apikey", ANON).header("Authorization", "Bearer ${session.accessToken}")
            .header("Prefer", "resolution=merge-duplicates")
            .post(body.toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The response body is read only on failure, and cut to 200 characters.
                val txt = resp.body?.string()?.take(200)
                throw CloudException("Push fallito (${resp.code}): $txt")
            }
        }
    }

    /**
     * The field names must match what entriesFromJson reads. Variants are wrapped as a JSON array.
     */
    private fun entriesToJson(entries: List<UserDictionary.Entry>): JSONArray {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().put("term", e.term).put("hint", e.hint)
                .put("category", e.category).put("usage_count", e.usageCount)
                .put("variants", JSONArray(e.variants)).put("source", e.source)
                .put("pinned", e.pinned).put("updated_at", e.updatedAt))
        }
        return arr
    }

    private fun entriesFromJson(arr: JSONArray): List<UserDictionary.Entry> {
        val list = mutableListOf<UserDictionary.Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Terms are trimmed, and entries with a blank term are dropped.
            val term = o.optString("term").trim()
            if (term.isEmpty()) continue
            val variants = mutableListOf<String>()
            val va = o.optJSONArray("variants")
            if (va != null) {
                for (j in 0 until va.length()) variants.add(va.getString(j))
            }
            // Missing fields get defaults: hint, category and updated_at become "", usage_count
            // becomes 0, source becomes "manual" and pinned becomes false.
            list.add(UserDictionary.Entry(term, o.optString("hint"), o.optString("category"),
                o.optInt("usage_count"), variants, o.optString("source", "manual"),
                o.optBoolean("pinned", false), o.optString("updated_at")))
        }
        return list
    }

    /** Unisce le voci per termine (senza distinzione di maiuscole): varianti unite, uso massimo,
     *  "manual" e pinned prevalgono, hint/categoria riempiti se vuoti, updatedAt più recente. */
    fun mergeEntries(local: List<UserDictionary.Entry>, remote: List<UserDictionary.Entry>): List<UserDictionary.Entry> {
        // LinkedHashMap keeps first-seen order. Because the list is local + remote, local entries
        // come first and their spelling of the term is kept.
        val map = LinkedHashMap<String, Acc>()
        for (e in local + remote) {
            val t = e.term.trim()
            if (t.isEmpty()) continue
            // Locale.ROOT keeps the key independent of the device language, so the same term
            // always maps to the same key.
            val k = t.lowercase(Locale.ROOT)
            val acc = map[k]
            if (acc == null) {
                // Example: local "Kotlin" (usage 3, variants ["kt"], source "auto") then remote
                // "kotlin" (usage 5, variants ["KT","ktx"], source "manual") give "Kotlin", usage
                // 5, variants ["kt","ktx"], source "manual".
                map[k] = Acc(t, e.hint, e.category, e.usageCount, dedupCi(e.variants), e.source, e.pinned, e.updatedAt)
                continue
            }
            val merged = dedupCi(acc.variants + e.variants)
            acc.variants.clear()
            acc.variants.addAll(merged)
            acc.usage = maxOf(acc.usage, e.usageCount)
            // "manual" and pinned only ever switch on, so one manual or pinned copy decides the
            // result.
            if (e.source == "manual") acc.source = "manual"
            if (e.pinned) acc.pinned = true
            if (acc.hint.isBlank() && e.hint.isNotBlank()) acc.hint = e.hint
            if (acc.category.isBlank() && e.category.isNotBlank()) acc.category = e.category
            // Timestamps are compared as strings. Values in the same fixed-width ISO format order
            // by time, and an empty value loses to any non-empty one.
            if (e.updatedAt > acc.updatedAt) acc.updatedAt = e.updatedAt
        }
        // Builds new Entry objects from the accumulators; each variants list is the accumulator's
        // own list.
        return map.values.map {
            UserDictionary.Entry(it.term, it.hint, it.category, it.usage, it.variants, it.source, it.pinned, it.updatedAt)
        }.toMutableList()
    }

    fun mergeFull(local: List<UserDictionary.Entry>, remote: List<UserDictionary.Entry>,
                  localDeleted: Map<String, String>?, remoteDeleted: Map<String, String>?): Pair<List<UserDictionary.Entry>, Map<String, String>> {
        // Tombstones from both sides are combined first. Lapidi.applica then receives the merged
        // entries and the combined map, and its result is returned as the pair.
        val deleted = Lapidi.unisci(localDeleted, remoteDeleted)
        return Lapidi.applica(mergeEntries(local, remote), deleted)
    }

    // Rimuove vuoti e doppioni senza distinzione di maiuscole, mantenendo la prima grafia.
    private fun dedupCi(items: List<String>): MutableList<String> {
        // Example: [" Foo", "foo", "", "Bar"] gives ["Foo", "Bar"]. Trimming happens before the
        // check, so padded copies count as duplicates.
        val seen = HashSet<String>()
        val list = mutableListOf<String>()
        for (s in items) {
            val t = s.trim()
            if (t.isNotEmpty() && seen.add(t.lowercase(Locale.ROOT))) list.add(t)
        }
        return list
    }

    /**
     * Mutable accumulator for one lowercase key in mergeEntries. term and the variants list
     * reference stay fixed, while the other fields change as later entries are merged in.
     */
    private class Acc(
        val term: String,
        var hint: String,
        var category: String,
        var usage: Int,
        val variants: MutableList<String>,
        var source: String,
        var pinned: Boolean = false,
        var updatedAt: String = ""
    )

}
