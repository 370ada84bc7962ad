package com.bririvik.app

import android.app.Application
import kotlin.concurrent.thread

/**
 * Bootstrap dell'app, una volta sola per processo. Due cose:
 *
 * - Applica la scelta di tema prima che parta qualunque `Activity`.
 *
 * - Se c'è un refresh token persistito, ripristina la sessione cloud in un thread in
 *   background, in silenzio: eventuali errori vengono ignorati.
 */
class BririVikApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Tema.applica(Prefs.tema(this))
        if (Prefs.cloudRefreshToken(this).isBlank()) return
        // Daemon background thread so onCreate never waits on the network; runCatching drops any
        // restore failure.
        thread(isDaemon = true, name = "ripristino-sessione") {
            runCatching { CloudSyncManager.ensureSession(this) }
        }
    }
}
