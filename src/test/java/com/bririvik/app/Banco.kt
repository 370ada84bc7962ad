package com.bririvik.app

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.bririvik.stub.BackendFinto
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/**
 * Il banco comune dei test: il backend finto di stubs/ acceso e azzerato, preferenze e sessione
 * pulite, e a richiesta un account, un campo di testo a fuoco nell'app in uso e un microfono finto.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Banco.NodoConFuoco::class])
abstract class Banco {

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun preparaBanco() {
        BackendFinto.avvia()
        BackendFinto.azzera()
        CloudSyncManager.logout(app)
        Prefs.sp(app).edit().clear().commit()
        NodoConFuoco.fuoco = null
        KeyboardWatcherService.instance = null // quello di un test prima vive in un'altra app
    }

    /** Un account nuovo sul backend finto, con la sessione aperta. */
    fun accedi(email: String = "anna@prova.it") = CloudSyncManager.signUp(app, email, "password-lunga")

    /** Un account salvato col solo refresh token, senza sessione in memoria; torna il token. */
    fun soloTokenSalvato(): String {
        accedi()
        val rt = Prefs.cloudRefreshToken(app)
        CloudSyncManager.logout(app)
        Prefs.setCloudSession(app, rt, "anna@prova.it", "")
        return rt
    }

    /**
     * Il servizio di accessibilita' connesso, nell'app [pacchetto], con la tastiera su e un campo
     * modificabile a fuoco che contiene [testo] (selezione [inizio]..[fine]). Il campo applica
     * ACTION_SET_TEXT e ACTION_SET_SELECTION come un campo vero.
     */
    fun campo(testo: String = "", inizio: Int = testo.length, fine: Int = inizio,
              pacchetto: String = "com.whatsapp"): AccessibilityNodeInfo {
        val nodo = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isFocused = true
            packageName = pacchetto
            text = testo
            setTextSelection(inizio, fine)
        }
        shadowOf(nodo).setOnPerformActionListener { azione, argomenti: Bundle? ->
            when (azione) {
                AccessibilityNodeInfo.ACTION_SET_TEXT -> {
                    val nuovo = argomenti?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE) ?: ""
                    nodo.text = nuovo
                    nodo.setTextSelection(nuovo.length, nuovo.length)
                    true
                }
                AccessibilityNodeInfo.ACTION_SET_SELECTION -> {
                    nodo.setTextSelection(argomenti!!.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                        argomenti.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT))
                    true
                }
                else -> false
            }
        }
        NodoConFuoco.fuoco = nodo
        val radice = AccessibilityNodeInfo.obtain().apply { packageName = pacchetto }
        val svc = KeyboardWatcherService.instance ?: Robolectric.setupService(KeyboardWatcherService::class.java)
            .also { s -> KeyboardWatcherService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s) }
        shadowOf(svc).setRootInActiveWindow(radice)
        val tastiera = AccessibilityWindowInfo.obtain().also { shadowOf(it).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD) }
        shadowOf(svc).setWindows(listOf(tastiera))
        return nodo
    }

    /** Il microfono finto: dice [secondi] di un tono a sillabe, che il rilevatore prende per parlato. */
    fun microfono(secondi: Double) {
        var letti = 0
        val totale = (secondi * Recorder.SAMPLE_RATE).toInt() * 2
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                val quanti = minOf(n, totale - letti)
                if (quanti <= 0) { Thread.sleep(5); return 0 }
                for (i in 0 until quanti / 2) {
                    val s = if ((letti / 2 + i) % 4800 < 3200) (8000 * Math.sin((letti / 2 + i) * 2 * Math.PI * 220 / Recorder.SAMPLE_RATE)).toInt() else 0
                    b[off + 2 * i] = s.toByte(); b[off + 2 * i + 1] = (s shr 8).toByte()
                }
                letti += quanti
                return quanti
            }
        })
    }

    /** Fa girare il thread principale finche' [fatto] e' vero (i lavori in background sono veri fili). */
    fun aspetta(ms: Long = 10_000, fatto: () -> Boolean) {
        val fine = System.currentTimeMillis() + ms
        while (!fatto()) {
            check(System.currentTimeMillis() < fine) { "condizione non raggiunta in $ms ms" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /** La scritta [testo] nelle finestre sopra le altre app (etichette, domande, finestra rapida), o null. */
    fun scritta(testo: String): TextView? {
        fun cerca(v: View): TextView? = if (v is TextView && v.text.toString() == testo) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cerca(g.getChildAt(it)) } }
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.firstNotNullOfOrNull(::cerca)
    }

    /** findFocus(FOCUS_INPUT) da' il campo del banco (Robolectric non lo cerca da se'). */
    @Implements(AccessibilityNodeInfo::class)
    class NodoConFuoco : ShadowAccessibilityNodeInfo() {
        @Implementation
        protected fun findFocus(@Suppress("UNUSED_PARAMETER") tipo: Int): AccessibilityNodeInfo? = fuoco

        companion object {
            @JvmStatic var fuoco: AccessibilityNodeInfo? = null
        }
    }
}
