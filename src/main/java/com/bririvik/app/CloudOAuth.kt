package com.bririvik.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accesso con Google (PKCE): il browser apre la pagina di consenso e torna all'app su
 * [REDIRECT], dove [Ritorno] apre la sessione.
 */
object CloudOAuth {

    const val REDIRECT = "com.bririvik.app://login-callback"

    fun start(activity: Activity) {
        // Verifier: 32 byte casuali in base64url; la challenge e' il suo SHA-256 (S256).
        val verifier = b64(ByteArray(32).also { SecureRandom().nextBytes(it) })
        Prefs.setPkceVerifier(activity, verifier)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        apri(activity, CloudSync.authorizeUrl(challenge, REDIRECT))
    }

    /** Apre [url] nel browser; se non ce n'e' uno, lo dice. */
    fun apri(ctx: Context, url: String) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, R.string.err_niente_browser, Toast.LENGTH_LONG).show()
        }
    }

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Il ritorno dal browser: `?code=` si scambia col verifier, i token nel frammento si usano
     * cosi' come sono; poi sessione, sync del dizionario e di nuovo le impostazioni.
     */
    class Ritorno : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val uri = intent?.data
            val app = applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                val esito = runCatching {
                    // Il frammento si legge come una query.
                    val frammento = Uri.Builder().encodedQuery(uri?.encodedFragment).build()
                    val code = uri?.getQueryParameter("code")
                    val at = frammento.getQueryParameter("access_token")
                    val s = when {
                        !code.isNullOrBlank() -> CloudSync.exchangePkce(code, Prefs.pkceVerifier(app))
                        !at.isNullOrBlank() -> CloudSync.sessionFromTokens(at, frammento.getQueryParameter("refresh_token").orEmpty())
                        else -> throw CloudSync.CloudException(
                            uri?.getQueryParameter("error_description")
                                ?: frammento.getQueryParameter("error_description")
                                ?: getString(R.string.err_generico))
                    }
                    CloudSyncManager.adoptSession(app, s)
                    CloudSyncManager.syncDictionary(app)
                }
                withContext(Dispatchers.Main) {
                    esito
                        .onSuccess { Toast.makeText(app, getString(R.string.cloud_connesso, it), Toast.LENGTH_LONG).show() }
                        .onFailure { Toast.makeText(app, it.message ?: getString(R.string.err_generico), Toast.LENGTH_LONG).show() }
                    // Di nuovo le impostazioni: il loro onResume mostra l'account.
                    startActivity(Intent(app, ImpostazioniActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    finish()
                }
            }
        }
    }
}
