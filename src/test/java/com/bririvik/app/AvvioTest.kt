/*
 * Checks that application startup applies the stored theme and rebuilds a cloud session from a
 * stored refresh token alone.
 */
package com.bririvik.app

import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AvvioTest : Banco() {

    @Test
    fun avvioApplicaIlTemaERipristinaLaSessione() {
        soloTokenSalvato()
        Prefs.setTema(app, Tema.SISTEMA)
        assertFalse(CloudSyncManager.isLoggedIn())

        (app as BririVikApp).onCreate()

        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // The session is restored off the main thread, so this polls the main looper until it
        // appears.
        aspetta { CloudSyncManager.isLoggedIn() }
        assertEquals("anna@prova.it", CloudSyncManager.email(app))
    }
}
