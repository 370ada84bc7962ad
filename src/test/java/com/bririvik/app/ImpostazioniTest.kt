/*
 * Exercises the settings activity end to end under Robolectric. The first test covers the
 * quick-language chips, the input-language dialog, bubble size and theme, then an account flow of
 * sign-up, sync, logout and login. The second covers Google sign-in through the browser, ending in
 * CloudOAuth.Ritorno. Results that arrive later are awaited with aspetta and read from toasts or
 * from which block is visible. Order matters in the first test: sync needs the session created by
 * sign-up, and the last login reuses the password chosen there.
 */
package com.bririvik.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ImpostazioniTest : Banco() {

    @Test
    fun impostazioniLingueTagliaTemaEAccount() {
        val a = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup().get()
        fun <T : View> v(id: Int) = a.findViewById<T>(id)
        // Fills the three account fields and submits. ripetuta defaults to empty, and the login
        // calls leave it that way because only sign-up is checked against a repeated password.
        fun scrivi(email: String, password: String, ripetuta: String = "") {
            v<EditText>(R.id.cloud_email).setText(email)
            v<EditText>(R.id.cloud_password).setText(password)
            v<EditText>(R.id.cloud_password2).setText(ripetuta)
            v<View>(R.id.btn_cloud_login).performClick()
        }

        val fila = v<ViewGroup>(R.id.fila_lingue_rapide)
        // The quick-language row is waited on until it holds 8 chips; the German one is then found
        // by its localized name.
        aspetta { fila.childCount == 8 }
        (0 until fila.childCount).map { fila.getChildAt(it) as TextView }
            .first { it.text == Lingue.nome(a, "de") }.performClick()
        // A single tap on the German chip must leave the quick list holding just "de".
        assertEquals(listOf("de"), Prefs.lingueRapide(app))
        v<View>(R.id.riga_lingua_input).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        assertEquals("fr", Prefs.language(app))
        assertEquals(Lingue.nome(a, "fr"), v<TextView>(R.id.valore_lingua_input).text.toString())

        v<View>(R.id.taglia_grande).performClick()
        assertEquals("grande", Prefs.tagliaBolla(app))
        assertEquals("Grande", v<TextView>(R.id.valore_bolla).text.toString())
        v<View>(R.id.tema_sistema).performClick()
        assertEquals(Tema.SISTEMA, Prefs.tema(app))
        // Choosing the system theme must also change AppCompat's global night mode, not just the
        // stored preference.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        assertEquals(a.getString(R.string.tema_sistema), v<TextView>(R.id.valore_aspetto).text.toString())

        v<View>(R.id.btn_cloud_signup).performClick()
        // An address with no dot in its domain is rejected before any account exists and shows the
        // malformed-email toast; the corrected address then opens the session block.
        scrivi("anna@prova", "password-lunga", "password-lunga")
        assertEquals(a.getString(R.string.err_email_storta), ShadowToast.getTextOfLatestToast())
        assertFalse(CloudSyncManager.hasAccount(app))
        scrivi("anna@prova.it", "password-lunga", "password-lunga")
        aspetta { v<View>(R.id.blocco_sessione).visibility == View.VISIBLE }
        assertEquals("anna@prova.it", v<TextView>(R.id.cloud_email_testo).text.toString())

        // The entry is stamped with Lapidi.adesso() before syncing. The toast reports the count of
        // 1, and pulling through ensureSession confirms that the remote dictionary holds the term.
        UserDictionary.save(app, listOf(UserDictionary.Entry("Bririvik", "", "", 0, mutableListOf(), "manual", false, Lapidi.adesso())))
        v<View>(R.id.btn_cloud_sync).performClick()
        aspetta { ShadowToast.getTextOfLatestToast() == "Sincronizzato · 1 termini" }
        assertEquals(listOf("Bririvik"), CloudSync.pullDictionary(CloudSyncManager.ensureSession(app)).map { it.term })

        v<View>(R.id.btn_cloud_logout).performClick()
        assertFalse(CloudSyncManager.hasAccount(app))
        assertEquals(View.VISIBLE, v<View>(R.id.blocco_accesso).visibility)
        // A wrong password must show the Italian refusal text, and the right one must restore both
        // the logged-in state and the session block.
        scrivi("anna@prova.it", "password-sbagliata")
        aspetta { ShadowToast.getTextOfLatestToast() == "Email o password non corretti." }
        scrivi("anna@prova.it", "password-lunga")
        aspetta { CloudSyncManager.isLoggedIn() && v<View>(R.id.blocco_sessione).visibility == View.VISIBLE }
    }

    @Test
    fun accessoConGoogleDalBrowser() {
        // The controller is kept, not just the activity, so the activity can be paused while the
        // browser is in front and later fed the returning intent.
        val c = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup()
        c.get().findViewById<View>(R.id.btn_cloud_google).performClick()
        val browser = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        c.pause().stop()

        val pagina = Request.Builder().url(browser.dataString!!).build()
        // Redirects are not followed, so the Location header can be read directly; that link must
        // resolve, as a browsable VIEW intent, to CloudOAuth.Ritorno.
        val ritorno = OkHttpClient.Builder().followRedirects(false).build().newCall(pagina).execute().use { it.header("Location")!! }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(ritorno)).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(CloudOAuth.Ritorno::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // A forged code must make Ritorno finish with a toast containing 400 and leave no account
        // behind.
        val falso = Robolectric.buildActivity(CloudOAuth.Ritorno::class.java, Intent(link).setData(Uri.parse(CloudOAuth.REDIRECT + "?code=falso"))).create().get()
        aspetta { falso.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("400"))
        assertFalse(CloudSyncManager.hasAccount(app))
        val r = Robolectric.buildActivity(CloudOAuth.Ritorno::class.java, link).create().get()
        aspetta { r.isFinishing }
        assertTrue(CloudSyncManager.isLoggedIn())

        // The intent that Ritorno starts is handed back to the same settings controller through
        // newIntent and restart, and the screen must then show the Google account's session.
        c.newIntent(shadowOf(r).nextStartedActivity).restart().resume()
        val a = c.get()
        assertEquals("google@bririvik.local", a.findViewById<TextView>(R.id.cloud_email_testo).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.blocco_sessione).visibility)
    }
}
