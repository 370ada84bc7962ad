package com.bririvik.app

import androidx.annotation.RawRes
import androidx.annotation.StringRes

/**
 * Catalogo dei set di suoni scelti dall'utente.
 * La chiave è ciò che si salva nelle preferenze: NON si rinomina mai,
 * neanche se cambia l'etichetta, pena perdere la scelta di chi l'ha fatta.
 */
object StiliSuono {

    /**
     * Must stay one of the keys in TUTTI, because di() looks it up with first(), which throws if
     * the key is missing.
     */
    const val PREDEFINITO = "bolla"

    data class Stile(
        val chiave: String,
        @StringRes val etichetta: Int,
        @RawRes val avvio: Int,
        @RawRes val fine: Int
    )

    val TUTTI = listOf(
        Stile("bolla", R.string.suono_bolla, R.raw.bip_avvio, R.raw.bip_fine),
        Stile("goccia", R.string.suono_goccia, R.raw.goccia_avvio,
            R.raw.goccia_fine),
        Stile("cristallo", R.string.suono_cristallo, R.raw.cristallo_avvio,
            R.raw.cristallo_fine),
        Stile("legno", R.string.suono_legno, R.raw.legno_avvio, R.raw.legno_fine),
        Stile("digitale", R.string.suono_digitale, R.raw.digitale_avvio,
            R.raw.digitale_fine)
    )

    /**
     * A null or unknown key, such as one no longer in the list, falls back to the default style.
     */
    fun di(chiave: String?): Stile = TUTTI.firstOrNull { it.chiave == chiave }
        ?: TUTTI.first { it.chiave == PREDEFINITO }
}
