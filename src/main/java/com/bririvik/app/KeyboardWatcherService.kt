package com.bririvik.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

/**
 * Servizio di accessibilita': sa quale app e quale campo sono in uso e ci scrive; tiene la bolla
 * finche' c'e' la tastiera; passa ad [ApprendiDaModifiche] i cambi di testo e di fuoco.
 */
class KeyboardWatcherService : AccessibilityService() {

    private var tastiera = false

    override fun onServiceConnected() {
        instance = this
        // Il canale di tastiera (API 33+): aapt con le risorse di API 29 non conosce il nome del
        // flag nell'XML, quindi si accende qui.
        if (Build.VERSION.SDK_INT >= 33) serviceInfo?.let {
            it.flags = it.flags or AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR
            serviceInfo = it
        }
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        when (e.eventType) {
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ->
                ApprendiDaModifiche.testoCambiato(this, e.text.firstOrNull()?.toString())
            AccessibilityEvent.TYPE_WINDOWS_CHANGED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                rootInActiveWindow?.packageName?.toString()?.let { if (it != packageName) pacchettoAttivo = it }
                guardaTastiera()
                ApprendiDaModifiche.fuocoCambiato(this)
            }
        }
    }

    /** Tastiera comparsa: bolla su; sparita: arresto rimandato del servizio di dettatura. */
    private fun guardaTastiera() {
        val su = windows.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        if (su == tastiera) return
        tastiera = su
        if (su) startForegroundService(Intent(this, DictationService::class.java))
        else DictationService.istanza?.fermaTraPoco()
    }

    /** Il campo modificabile col fuoco nella finestra attiva, o null. */
    fun focusedEditableNode(): AccessibilityNodeInfo? =
        rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }

    /** Scrive [text] dal canale di tastiera del servizio, dove la piattaforma lo da' (API 33+). */
    fun commitViaTastiera(text: String): Boolean {
        if (Build.VERSION.SDK_INT < 33) return false
        val ic = inputMethod?.currentInputConnection ?: return false
        ic.commitText(text, 1, null)
        return true
    }

    companion object {
        /** Il servizio connesso, o null. */
        @JvmField @Volatile var instance: KeyboardWatcherService? = null

        fun getInstance(): KeyboardWatcherService? = instance

        fun isRunning() = instance != null

        /** Pacchetto dell'app in uso. */
        @Volatile var pacchettoAttivo: String? = null
    }
}
