package com.bririvik.app

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmStatic

/**
 * Effetto molla alla pressione: la vista si rimpicciolisce al tocco e torna
 * alla scala piena al rilascio.
 */
object Pressione {

    private fun applicaMolla(view: View, prop: DynamicAnimation.ViewProperty): SpringAnimation =
        SpringAnimation(view, prop).apply {
            // Rest position 1f is full scale. Min 0 and max 1 stop the bounce from ever growing
            // the view past full size, so quanto is meant to lie in 0..1.
            spring = SpringForce(1f).apply {
                stiffness = SpringForce.STIFFNESS_MEDIUM
                dampingRatio = SpringForce.DAMPING_RATIO_LOW_BOUNCY
            }
            setMinValue(0f)
            setMaxValue(1f)
        }

    // Scala di default durante la pressione.
    const val SCHIACCIATA = 0.965f
    // Scala più marcata.
    const val SCHIACCIATA_PICCOLA = 0.9f

    @JvmStatic
    fun applica(v: View, quanto: Float = SCHIACCIATA) {
        val sx = applicaMolla(v, SpringAnimation.SCALE_X)
        val sy = applicaMolla(v, SpringAnimation.SCALE_Y)
        // setOnTouchListener replaces any earlier touch listener on the view, including one set by
        // a previous applica call.
        v.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { sx.animateToFinalPosition(quanto); sy.animateToFinalPosition(quanto) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { sx.animateToFinalPosition(1f); sy.animateToFinalPosition(1f) }
            }
            false // l'evento non viene consumato: il click arriva comunque
        }
    }

    @JvmStatic
    fun applicaA(radice: View, vararg id: Int) {
        // Ids not found under radice are skipped.
        for (i in id) radice.findViewById<View>(i)?.let { applica(it) }
    }

    /**
     * Applica la molla ai figli diretti cliccabili del contenitore.
     */
    @JvmStatic
    fun applicaAiFigli(contenitore: ViewGroup, quanto: Float = SCHIACCIATA) {
        for (i in 0 until contenitore.childCount) {
            val figlio = contenitore.getChildAt(i)
            // Only direct children are visited. Deeper views get no spring.
            if (figlio.isClickable) applica(figlio, quanto)
        }
    }

    /**
     * Applica la molla a tutto l'albero sotto [radice]:
     *
     * · CompoundButton ed EditText → saltati, figli compresi.
     * · ScrollView/HorizontalScrollView/RecyclerView → nessuna molla su di
     *   loro, ma si scende nei figli.
     * · altre viste cliccabili → molla.
     */
    @JvmStatic
    fun applicaOvunque(radice: View, quanto: Float = SCHIACCIATA) {
        // Returning here also leaves their children untouched.
        if (radice is CompoundButton) return
        if (radice is EditText) return
        if (radice is ViewGroup) {
            // Scrolling containers get no touch listener of their own, but their children are
            // still visited below.
            if (radice is ScrollView || radice is HorizontalScrollView ||
                radice is RecyclerView) { /* chi scorre resta libero */ }
            else if (radice.isClickable) applica(radice, quanto)
            for (i in 0 until radice.childCount) applicaOvunque(radice.getChildAt(i), quanto)
        } else if (radice.isClickable) {
            applica(radice, quanto)
        }
    }
}
