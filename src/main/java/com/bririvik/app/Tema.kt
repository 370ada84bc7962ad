package com.bririvik.app

import androidx.appcompat.app.AppCompatDelegate

/**
 * Il tema dell'app: chiaro, scuro o quello del sistema.
 *
 * Si applica a livello di processo, quindi vale ovunque.
 */
object Tema {
    const val SISTEMA = "sistema"
    const val CHIARO = "chiaro"
    const val SCURO = "scuro"

    fun applica(scelta: String) {
        // Anything other than SCURO or SISTEMA, including CHIARO and unknown values, means light
        // mode.
        val modo = when (scelta) {
            SCURO -> AppCompatDelegate.MODE_NIGHT_YES
            SISTEMA -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else -> AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(modo)
    }
}
