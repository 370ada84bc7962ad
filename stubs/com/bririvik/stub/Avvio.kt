// Avvio locale dell'app nel suo host, Robolectric, col backend finto di BackendFinto: applicazione e
// activity di lancio prese dal manifest, con un account sul backend finto. Stampa quel che lo schermo
// mostra e ne salva l'immagine in target/avvio.png. Si lancia dal README:
//   mvn -B test -Dtest=Avvio -Dsurefire.failIfNoSpecifiedTests=false
package com.bririvik.stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririvik.app.CloudSyncManager
import com.bririvik.app.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Avvio {

    @Test
    fun avvia() {
        BackendFinto.avvia()
        val app = RuntimeEnvironment.getApplication()
        CloudSyncManager.signUp(app, "prova@bririvik.local", "password-di-prova")
        val lancio = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(lancio.component!!.className) as Class<Activity>
        val schermo = Robolectric.buildActivity(classe, lancio).setup().get()
        // Il piano arriva dal backend in background.
        val fine = System.currentTimeMillis() + 10_000
        while (schermo.findViewById<View>(R.id.card_piano)?.isShown != true && System.currentTimeMillis() < fine) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        val radice = schermo.window.decorView
        println("== ${classe.simpleName} ==")
        stampa(radice)
        val img = Bitmap.createBitmap(radice.width, radice.height, Bitmap.Config.ARGB_8888)
        radice.draw(Canvas(img))
        val png = File("target/avvio.png")
        png.outputStream().use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== immagine: ${png.absolutePath} ==")
    }

    private fun stampa(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) stampa(v.getChildAt(i))
    }
}
