package com.bririvik.app

import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AvvioTest : Banco() {

    @Test
    fun avvioApplicaIlTemaERipristinaLaSessione() {
        accedi()
        val rt = Prefs.cloudRefreshToken(app)
        CloudSyncManager.logout(app)
        Prefs.setCloudSession(app, rt, "anna@prova.it", "")
        Prefs.setTema(app, Tema.SISTEMA)
        assertFalse(CloudSyncManager.isLoggedIn())

        (app as BririVikApp).onCreate()

        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        aspetta { CloudSyncManager.isLoggedIn() }
        assertEquals("anna@prova.it", CloudSyncManager.email(app))
    }
}
