package com.bririvik.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Decide quale passo mostrare all'utente per attivare il servizio di accessibilità.
 */
object PermessoAccessibilita {

    /** Installatori per cui non serve sbloccare le impostazioni con restrizioni. */
    val INSTALLATORI_ESENTI = setOf("com.android.vending")

    /** Installazione da cavo (adb): anche qui lo sblocco non serve. */
    val INSTALLATORI_DA_CAVO = setOf("com.android.shell")

    /** Lo sblocco serve da [SDK_RESTRIZIONI] in su, se l'installatore non è fra quelli esenti o da cavo. */
    fun serveSbloccoRestrizioni(installer: String?, sdk: Int): Boolean {
        // Below SDK_RESTRIZIONI no unlock is needed, whatever the installer.
        if (sdk < SDK_RESTRIZIONI) return false
        // A null installer counts as an unlisted one, so it requires the unlock.
        val pacchetto = installer.orEmpty().trim()
        if (pacchetto in INSTALLATORI_ESENTI) return false
        return pacchetto !in INSTALLATORI_DA_CAVO
    }

    /** Primo livello di SDK con le impostazioni con restrizioni. */
    const val SDK_RESTRIZIONI = 33

    /** Apre la scheda dell'app nelle impostazioni di sistema. */
    fun intentSchedaApp(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))

    fun intentAccessibilita(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

    fun serveSbloccoRestrizioni(ctx: Context): Boolean =
        serveSbloccoRestrizioni(installatore(ctx), Build.VERSION.SDK_INT)

    /** Pacchetto che ha installato l'app, o null se non si riesce a saperlo. */
    fun installatore(ctx: Context): String? = try {
        val pm = ctx.packageManager
        // getInstallSourceInfo exists only from API 30; older versions use the deprecated call.
        // Any exception yields null.
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
    } catch (e: Exception) {
        null
    }

    /**
     * An active service wins over everything else. The unlock step is shown only once; after an
     * attempt the flow moves on to ATTIVA, even if the unlock may still be needed.
     */
    fun passo(serveSblocco: Boolean, sbloccoGiaTentato: Boolean, accessibilitaAttiva: Boolean): Passo = when {
        accessibilitaAttiva -> Passo.FATTO
        serveSblocco && !sbloccoGiaTentato -> Passo.SBLOCCA
        else -> Passo.ATTIVA
    }

    enum class Passo { SBLOCCA, ATTIVA, FATTO }
}
