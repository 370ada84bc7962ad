package com.bririvik.app

import com.bririvik.stub.BackendFinto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class DettaturaTest : Banco() {

    private fun detta(secondi: Double): DictationService {
        val svc = Robolectric.buildService(DictationService::class.java).create().startCommand(0, 1).get()
        microfono(secondi)
        BubbleOverlay.current!!.vista.performClick()
        Thread.sleep((secondi * 1000).toLong() + 300)
        BubbleOverlay.current!!.vista.performClick()
        aspetta { !svc.correggendo }
        return svc
    }

    @Test
    fun dettaturaDalFileFinisceNelCampo() {
        accedi()
        Prefs.sp(app).edit().putBoolean("rubinetto", false).commit()
        val nodo = campo("Scrivo: ")
        BackendFinto.trascrizione = "secondo giro"
        detta(1.0)
        assertEquals("Scrivo: Secondo giro.", nodo.text.toString())
    }
}
