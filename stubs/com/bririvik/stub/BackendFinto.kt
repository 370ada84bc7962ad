// Sostituto del backend cloud, per i test e per l'avvio locale: un server HTTP su 127.0.0.1 che serve
// le chiamate di CloudSync e Rubinetto (auth, tabella dictionaries, quota, functions, Sync in streaming).
// Utenti, gettoni, righe e quota sono veri; riconoscimento vocale e correzione sono finti.
package com.bririvik.stub

import com.bririvik.app.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Il backend finto. Il piano è sempre free (la fatturazione risponde: non pagato), con un tetto di
 * parole contate da quel che trascrive; oltre il tetto risponde 402 con la quota.
 */
object BackendFinto {

    /** Quel che il riconoscimento vocale finto "sente" in ogni audio. */
    @Volatile var trascrizione = ""
    /** Parole del piano free; 0 = illimitato. */
    @Volatile var limiteParole = 0

    /** La porta in ascolto, -1 se fermo. */
    val porta: Int get() = server?.address?.port ?: -1

    private class Utente(val id: String, val email: String, val password: String) {
        var parole = 0
        var secondi = 0.0
        var riga: JSONObject? = null // la riga di `dictionaries`
    }

    private class Rifiuto(val codice: Int, val corpo: JSONObject) : Exception()

    private const val SYNC = "/sync/v1/trascrivi"
    private const val DURATA_ACCESSO = 3600L
    private const val PASSWORD_MINIMA = 8
    private const val EMAIL_GOOGLE = "google@bririvik.local"
    private val ISO = Charsets.ISO_8859_1

    private val utenti = HashMap<String, Utente>()               // email minuscola -> utente
    private val accessi = HashMap<String, Pair<Utente, Long>>()  // access token -> utente, scadenza ms
    private val rinnovi = HashMap<String, Utente>()              // refresh token -> utente
    private val codici = HashMap<String, Pair<Utente, String>>() // codice PKCE -> utente, challenge
    private val gettoni = HashMap<String, Pair<Utente, Long>>()  // gettone della Sync -> utente, scadenza ms
    private var server: HttpServer? = null

    init { azzera() }

    /** Avvia il server; se è già avviato lo lascia com'è. */
    @Synchronized fun avvia(porta: Int = URI(BuildConfig.SUPABASE_URL).port) {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-finto").apply { isDaemon = true } }
        s.createContext("/") { servi(it) }
        // Avviato da un filo demone: il dispatcher ne eredita lo stato e non trattiene la JVM.
        thread(isDaemon = true) { s.start() }.join()
        server = s
    }

    @Synchronized fun ferma() {
        server?.stop(0)
        server = null
    }

    /** Dimentica utenti, gettoni, righe e consumi; rimette le impostazioni ai valori iniziali. */
    @Synchronized fun azzera() {
        utenti.clear(); accessi.clear(); rinnovi.clear(); codici.clear(); gettoni.clear()
        trascrizione = System.getProperty("bririvik.trascrizione", "questa è una prova di dettatura")
        limiteParole = Integer.getInteger("bririvik.limiteParole", 2000)
    }

    /** Fa scadere gli access token dati finora (i refresh token restano buoni): il 401 e il rinnovo. */
    @Synchronized fun scadiAccessi() = accessi.clear()

    private fun servi(ex: HttpExchange) {
        val (codice, risposta) = try {
            val corpo = ex.requestBody.readBytes() // fuori dal lucchetto: la Sync arriva a blocchi
            synchronized(this) { instrada(ex, corpo) }
        } catch (r: Rifiuto) {
            r.codice to r.corpo
        } catch (e: Exception) {
            500 to errore(500, "unexpected_failure", e.toString())
        }
        val b = risposta?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codice, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun instrada(ex: HttpExchange, corpo: ByteArray): Pair<Int, Any?> {
        val via = "${ex.requestMethod} ${ex.requestURI.path}"
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // Queste due non portano la anon key: la pagina di consenso la apre il browser, la Sync ha il suo gettone.
        if (via == "GET /auth/v1/authorize") return autorizza(ex, q)
        if (via == "POST $SYNC") return ascolta(ex, corpo)
        if (ex.requestHeaders.getFirst("apikey") != BuildConfig.SUPABASE_ANON_KEY)
            throw Rifiuto(401, errore(401, "no_authorization", "Invalid API key"))
        return when (via) {
            "POST /auth/v1/signup" -> 200 to iscrivi(json(corpo))
            "POST /auth/v1/token" -> 200 to sessione(accesso(q["grant_type"], json(corpo)))
            "GET /auth/v1/user" -> 200 to utenteJson(utente(ex))
            "POST /rest/v1/rpc/my_quota" -> 200 to quota(utente(ex))
            "GET /rest/v1/dictionaries" -> 200 to leggiRiga(utente(ex), q["select"])
            "POST /rest/v1/dictionaries" -> scriviRiga(utente(ex), json(corpo))
            "POST /functions/v1/dictate" -> 200 to detta(utente(ex), parti(ex, corpo))
            "POST /functions/v1/correct" -> 200 to correggi(utente(ex), parti(ex, corpo))
            "POST /functions/v1/gettone-rubinetto" -> 200 to gettoneSync(utente(ex), json(corpo))
            "GET /functions/v1/lingue" -> 200 to LINGUE
            "GET /functions/v1/dictate", "GET /functions/v1/correct" -> 200 to null // pre-scaldamento
            else -> throw Rifiuto(404, errore(404, "not_found", "$via non esiste"))
        }
    }

    // ---- auth ----

    private fun iscrivi(j: JSONObject): JSONObject {
        val email = j.optString("email").trim().lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}")))
            throw Rifiuto(400, errore(400, "validation_failed", "Unable to validate email address: invalid format"))
        if (email in utenti) throw Rifiuto(422, errore(422, "user_already_exists", "User already registered"))
        if (j.optString("password").length < PASSWORD_MINIMA)
            throw Rifiuto(422, errore(422, "weak_password", "Password should be at least $PASSWORD_MINIMA characters."))
        val u = Utente(UUID.randomUUID().toString(), email, j.optString("password"))
        utenti[email] = u
        return sessione(u) // conferma automatica: la sessione si apre subito
    }

    private fun accesso(tipo: String?, j: JSONObject): Utente = when (tipo) {
        "password" -> utenti[j.optString("email").trim().lowercase()]?.takeIf { it.password == j.optString("password") }
            ?: throw Rifiuto(400, errore(400, "invalid_credentials", "Invalid login credentials"))
        // Il refresh token vale una volta sola: la sessione nuova ne porta un altro.
        "refresh_token" -> rinnovi.remove(j.optString("refresh_token"))
            ?: throw Rifiuto(400, errore(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"))
        "pkce" -> codici.remove(j.optString("auth_code"))?.takeIf { it.second == s256(j.optString("code_verifier")) }?.first
            ?: throw Rifiuto(400, errore(400, "bad_code_verifier", "code challenge does not match previously saved code verifier"))
        else -> throw Rifiuto(400, errore(400, "validation_failed", "unsupported grant_type"))
    }

    private fun sessione(u: Utente): JSONObject {
        val at = "at-" + UUID.randomUUID()
        val rt = "rt-" + UUID.randomUUID()
        accessi[at] = u to System.currentTimeMillis() + DURATA_ACCESSO * 1000
        rinnovi[rt] = u
        return JSONObject().put("access_token", at).put("token_type", "bearer").put("expires_in", DURATA_ACCESSO)
            .put("refresh_token", rt).put("user", utenteJson(u))
    }

    private fun utenteJson(u: Utente) = JSONObject().put("id", u.id).put("email", u.email).put("aud", "authenticated")

    /** Accesso con Google, finto: nessuna pagina, subito il ritorno con un codice legato alla challenge. */
    private fun autorizza(ex: HttpExchange, q: Map<String, String>): Pair<Int, Any?> {
        val ritorno = q["redirect_to"]
        val sfida = q["code_challenge"]
        if (ritorno.isNullOrBlank() || sfida.isNullOrBlank())
            throw Rifiuto(400, errore(400, "validation_failed", "servono redirect_to e code_challenge"))
        val u = utenti.getOrPut(EMAIL_GOOGLE) { Utente(UUID.randomUUID().toString(), EMAIL_GOOGLE, UUID.randomUUID().toString()) }
        val codice = UUID.randomUUID().toString()
        codici[codice] = u to sfida
        ex.responseHeaders.add("Location", ritorno + (if ('?' in ritorno) "&" else "?") + "code=" + codice)
        return 302 to null
    }

    private fun s256(verificatore: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verificatore.toByteArray()))

    private fun utente(ex: HttpExchange): Utente = valido(accessi, ex)
        ?: throw Rifiuto(401, errore(401, "bad_jwt", "invalid JWT: token is expired or unknown"))

    private fun valido(m: Map<String, Pair<Utente, Long>>, ex: HttpExchange): Utente? =
        m[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?.takeIf { it.second > System.currentTimeMillis() }?.first

    // ---- quota ----

    private fun quota(u: Utente) = JSONObject().put("plan", "free").put("used", u.parole).put("limit", limiteParole)
        .put("minutes_used", Math.round(u.secondi / 60 * 100) / 100.0).put("bloccato", false)

    private fun fermoSePieno(u: Utente) {
        if (limiteParole > 0 && u.parole >= limiteParole)
            throw Rifiuto(402, JSONObject().put("error", "quota_exhausted").put("quota", quota(u)))
    }

    private fun addebita(u: Utente, testo: String, secondi: Double) {
        u.parole += parole(testo).size
        u.secondi += secondi
    }

    // ---- dizionario: una riga per utente ----

    private fun leggiRiga(u: Utente, select: String?): JSONArray {
        val riga = u.riga ?: return JSONArray()
        val colonne = select?.split(',')?.map { it.trim() } ?: riga.keys().asSequence().toList()
        return JSONArray().put(JSONObject().apply { colonne.forEach { put(it, riga.opt(it) ?: JSONObject.NULL) } })
    }

    /** Upsert su user_id: le colonne mandate sostituiscono quelle della riga, le altre restano. */
    private fun scriviRiga(u: Utente, j: JSONObject): Pair<Int, Any?> {
        if (j.optString("user_id", u.id) != u.id)
            throw Rifiuto(403, JSONObject().put("code", "42501").put("message", "new row violates row-level security policy"))
        val riga = u.riga ?: JSONObject().put("user_id", u.id).put("entries", JSONArray()).put("deleted", JSONObject())
        for (k in j.keys()) riga.put(k, j.get(k))
        u.riga = riga.put("updated_at", Instant.now().toString())
        return 201 to null
    }

    // ---- functions ----

    private fun detta(u: Utente, p: Map<String, ByteArray>): JSONObject {
        fermoSePieno(u)
        val audio = p["file"]
        val (grezzo, secondi) = when {
            audio != null -> trascrizione.trim() to durata(audio)
            testo(p, "origine") == "rubinetto" ->
                testo(p, "text").orEmpty().trim() to (testo(p, "secondi_audio")?.toDoubleOrNull() ?: 0.0)
            else -> throw Rifiuto(400, errore(400, "validation_failed", "serve file, o text con origine=rubinetto"))
        }
        addebita(u, grezzo, secondi)
        return JSONObject().put("text", if (testo(p, "proofread") == "1") corretto(grezzo) else grezzo)
            .put("raw_text", grezzo).put("quota", quota(u)).put("engines", JSONArray().put("finto"))
            .put("timing", JSONObject().put("asr_ms", 0).put("proofread_ms", 0))
    }

    /** Correzione vocale: la selezione si sostituisce con quel che si è sentito. */
    private fun correggi(u: Utente, p: Map<String, ByteArray>): JSONObject {
        fermoSePieno(u)
        val audio = p["file"] ?: throw Rifiuto(400, errore(400, "validation_failed", "manca il file"))
        val sentito = trascrizione.trim()
        val selezione = testo(p, "selection").orEmpty()
        addebita(u, sentito, durata(audio))
        if (sentito.isEmpty() || selezione.isBlank()) return JSONObject().put("ok", false).put("reason", "niente da correggere")
        return JSONObject().put("ok", true).put("mode", "replace").put("wrong", selezione).put("right", sentito)
            .put("heard", sentito).put("via", "finto")
    }

    /** Correzione finta: maiuscola iniziale e punto finale. */
    private fun corretto(t: String): String =
        t.replaceFirstChar { it.uppercase() }.let { if (it.isEmpty() || it.last() in ".!?…") it else "$it." }

    private fun gettoneSync(u: Utente, j: JSONObject): JSONObject {
        fermoSePieno(u)
        val g = "sy-" + UUID.randomUUID()
        gettoni[g] = u to System.currentTimeMillis() + 120_000
        return JSONObject().put("url", "http://127.0.0.1:$porta$SYNC")
            .put("headers", JSONObject().put("Authorization", "Bearer $g"))
            .put("config", JSONObject().put("language", j.optString("language")).put("vocab_terms", j.optString("vocab_terms")))
    }

    /** La Sync: multipart `config` (JSON) + `audio` (PCM s16le); la durata dai byte. */
    private fun ascolta(ex: HttpExchange, corpo: ByteArray): Pair<Int, Any?> {
        valido(gettoni, ex) ?: throw Rifiuto(401, errore(401, "bad_jwt", "gettone della Sync non valido o scaduto"))
        val p = parti(ex, corpo)
        val cfg = JSONObject(testo(p, "config") ?: "{}")
        val ms = (p["audio"]?.size ?: 0) * 1000.0 / (2 * cfg.optInt("sample_rate", 16000) * cfg.optInt("channels", 1))
        val elenco = JSONArray()
        parole(trascrizione).forEach { elenco.put(JSONObject().put("text", it).put("confidence", 0.99)) }
        return 200 to JSONObject().put("text", trascrizione.trim()).put("words", elenco).put("audio_duration_ms", ms.roundToLong())
    }

    /** Secondi di audio: WAV dai blocchi fmt/data, FLAC dallo STREAMINFO, altrimenti PCM 16k s16le mono. */
    private fun durata(a: ByteArray): Double {
        val b = ByteBuffer.wrap(a)
        val testa = String(a, 0, minOf(4, a.size), ISO)
        if (testa == "fLaC" && a.size >= 26) {
            val v = b.getLong(18) // frequenza (20 bit), canali (3), bit (5), campioni totali (36)
            val frequenza = (v ushr 44).toInt()
            return if (frequenza > 0) (v and 0xFFFFFFFFFL).toDouble() / frequenza else 0.0
        }
        if (testa == "RIFF") {
            b.order(ByteOrder.LITTLE_ENDIAN)
            var i = 12
            var byteAlSecondo = 0
            while (i + 8 <= a.size) {
                val n = b.getInt(i + 4)
                when (String(a, i, 4, ISO)) {
                    "fmt " -> byteAlSecondo = b.getInt(i + 16)
                    "data" -> return if (byteAlSecondo <= 0) 0.0
                        else minOf(n.toLong() and 0xFFFFFFFFL, a.size - i - 8L).toDouble() / byteAlSecondo
                }
                i += 8 + n + (n and 1)
            }
            return 0.0
        }
        return a.size / 32000.0
    }

    // ---- piccoli attrezzi ----

    private fun parole(t: String) = t.split(Regex("\\s+")).filter { it.isNotBlank() }

    private fun json(corpo: ByteArray) = JSONObject(String(corpo, Charsets.UTF_8).ifBlank { "{}" })

    private fun testo(p: Map<String, ByteArray>, nome: String) = p[nome]?.let { String(it, Charsets.UTF_8) }

    /** Le parti di un multipart/form-data, per nome. */
    private fun parti(ex: HttpExchange, corpo: ByteArray): Map<String, ByteArray> {
        val confine = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            .substringAfter("boundary=", "").substringBefore(';').trim('"')
        if (confine.isEmpty()) throw Rifiuto(400, errore(400, "validation_failed", "serve un multipart/form-data"))
        return String(corpo, ISO).split("--$confine").drop(1).dropLast(1).associate { p ->
            val nome = Regex("\\bname=\"([^\"]*)\"").find(p.substringBefore("\r\n\r\n"))?.groupValues?.get(1).orEmpty()
            nome to p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(ISO)
        }
    }

    private fun errore(codice: Int, tipo: String, msg: String) =
        JSONObject().put("code", codice).put("error_code", tipo).put("msg", msg)

    private fun voci(vararg v: Pair<String, String>) =
        JSONArray().apply { v.forEach { (c, n) -> put(JSONObject().put("codice", c).put("nome", n)) } }

    private val LINGUE = JSONObject()
        .put("supportate", voci("it" to "Italiano", "en" to "English", "fr" to "Français", "de" to "Deutsch",
            "es" to "Español", "pt" to "Português"))
        .put("sperimentali", voci("la" to "Latina", "ja" to "日本語"))
        .put("automatico", "auto").put("come_input", "same")
}
