package com.bririvik.app

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Le barre di sistema come padding: la testata scende sotto la barra di stato, lo scorrimento
 * finisce sopra la barra di navigazione (o la tastiera), come DizionarioActivity.rispettaLeBarre.
 */
object Bordi {

    fun applica(testa: View, scroll: View) {
        // Letti una volta, fuori dai listener: gli insets arrivano piu' volte.
        val topIniziale = testa.paddingTop
        val bottomIniziale = scroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(testa) { v, insets ->
            val bar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, topIniziale + bar.top, v.paddingRight, v.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val bar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val tastiera = insets.getInsets(WindowInsetsCompat.Type.ime())
            // La tastiera aperta copre gia' la barra di navigazione: vale la maggiore.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                bottomIniziale + maxOf(tastiera.bottom, bar.bottom))
            insets
        }
    }
}
