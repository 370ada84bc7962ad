/*
 * Floats a draggable bubble for the dictation service in an overlay window, with short-lived
 * label, question and quick-settings windows beside it. Each public entry point goes through
 * suMain, so window-manager calls and fields such as stato, bx and by are only touched on the main
 * looper. disponi turns the bubble corner bx/by and the current state into the shared lp. Those
 * params reach the window manager only once mostra has made the view visible. While recording,
 * onDraw schedules itself every frame, and nascondi removes every side window along with the
 * bubble.
 */
package com.bririvik.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * La bolla sopra le altre app, mostrata da [DictationService]: un tocco va al servizio, si
 * trascina, la pressione lunga apre la finestra rapida (lingua e registro). Mentre registra
 * disegna gli anelli ([MisureAnelli]) e il collare ([MisureLivello]). Accanto: etichette e
 * domande. I metodi pubblici si chiamano da qualunque thread.
 */
class BubbleOverlay(private val servizio: DictationService) {

    enum class Stato { RIPOSO, REGISTRA, ELABORA }

    private val wm = servizio.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val main = Handler(Looper.getMainLooper())
    private val dm get() = servizio.resources.displayMetrics
    /**
     * Converted from the dp size in preferences; aggiornaTaglia reads it again.
     */
    private var bollaPx = px(Prefs.tagliaBollaDp(servizio))
    private var stato = Stato.RIPOSO
    // Angolo in alto a sinistra della bolla sullo schermo.
    private var bx = dm.widthPixels - bollaPx - px(8)
    private var by = dm.heightPixels / 3
    /**
     * Shared by every disponi call. FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen
     * edges while it is dragged.
     */
    private val lp = parametri(bollaPx, bollaPx).apply { flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS }
    /**
     * Each side window holds at most one view, and a new one removes the previous one first.
     */
    private var etichetta: View? = null
    private var domanda: View? = null
    private var finestra: View? = null

    /** La vista della bolla. */
    val vista = Bolla()

    /**
     * Inner, so drawing and dragging read and write the overlay's stato, bx, by and bollaPx
     * directly.
     */
    inner class Bolla : View(servizio) {
        private val tratto = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val coloreAnello = servizio.getColor(R.color.dt_anello)
        private var inizio = 0L
        private var livello = 0f
        private var x0 = 0f
        private var y0 = 0f
        private var bx0 = 0
        private var by0 = 0
        private var trascina = false
        private var lunga = false
        // Posted on ACTION_DOWN; setting lunga stops the following ACTION_UP from also firing a
        // click.
        private val pressioneLunga = Runnable { lunga = true; performLongClick() }

        /** Vera quando la bolla e' sullo schermo. */
        val isVisible: Boolean get() = visibility == VISIBLE

        init {
            // Hidden until mostra; isVisible, and so the guards in mostra, nascondi and disponi,
            // depend on this visibility.
            visibility = GONE
            setOnClickListener { servizio.tocca() }
            setOnLongClickListener { apriFinestra(); true }
        }

        // Restarts the ring timeline and the collar level for a new recording.
        fun registra() { inizio = SystemClock.uptimeMillis(); livello = 0f }

        override fun onDraw(c: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            if (stato == Stato.REGISTRA) {
                // Time since registra, in uptime milliseconds, drives which rings exist and their
                // phase.
                val t = SystemClock.uptimeMillis() - inizio
                tratto.strokeWidth = MisureAnelli.spessore(bollaPx)
                for (i in 0 until MisureAnelli.ANELLI) if (MisureAnelli.nato(t, i)) {
                    val f = MisureAnelli.fase(t, i)
                    tratto.color = coloreAnello
                    // Scales the colour's own alpha by the ring's opacity for its phase.
                    tratto.alpha = (Color.alpha(coloreAnello) * MisureAnelli.opacita(f)).toInt()
                    c.drawCircle(cx, cy, MisureAnelli.raggio(bollaPx, f), tratto)
                }
                // Il collare bianco segue il livello della voce.
                livello = MisureLivello.fondi(livello, Recorder.livelloVoce)
                tratto.color = Color.WHITE
                tratto.strokeWidth = MisureAnelli.spessore(bollaPx) * MisureLivello.SPESSORE_BORDO
                c.drawCircle(cx, cy, MisureLivello.raggioCollare(bollaPx, livello), tratto)
                // Requests the next frame only in REGISTRA, so the animation stops by itself after
                // a state change.
                postInvalidateOnAnimation()
            }
            // The icon is always drawn at bubble size, centred, even when the window has grown for
            // the rings.
            val d = servizio.getDrawable(when (stato) {
                Stato.RIPOSO -> R.drawable.bubble_idle
                Stato.REGISTRA -> R.drawable.bubble_recording
                Stato.ELABORA -> R.drawable.bubble_processing
            }) ?: return
            val r = bollaPx / 2f
            d.setBounds((cx - r).toInt(), (cy - r).toInt(), (cx + r).toInt(), (cy + r).toInt())
            d.draw(c)
        }

        // Always returns true, so the view keeps receiving the rest of the gesture.
        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the window itself moves during a
                    // drag, which would shift view-relative positions.
                    x0 = e.rawX; y0 = e.rawY; bx0 = bx; by0 = by; trascina = false; lunga = false
                    postDelayed(pressioneLunga, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - x0
                    val dy = e.rawY - y0
                    // Drag starts when dx and dy in absolute value add up past the touch slop:
                    // dx=5 and dy=4 give 9, which is compared with scaledTouchSlop.
                    if (!trascina && abs(dx) + abs(dy) > ViewConfiguration.get(context).scaledTouchSlop) {
                        trascina = true; removeCallbacks(pressioneLunga)
                    }
                    // The new corner is the corner at ACTION_DOWN plus the total finger movement,
                    // not an accumulation of steps.
                    if (trascina) { bx = bx0 + dx.toInt(); by = by0 + dy.toInt(); disponi() }
                }
                MotionEvent.ACTION_UP -> {
                    removeCallbacks(pressioneLunga)
                    // A click fires only if the gesture was neither a drag nor a long press.
                    if (!trascina && !lunga) performClick()
                }
                MotionEvent.ACTION_CANCEL -> removeCallbacks(pressioneLunga)
            }
            return true
        }
    }

    /** Bolla sullo schermo (dal servizio, sul thread principale). */
    internal fun mostra() = suMain {
        // Guards against adding the same view to the window manager twice.
        if (vista.isVisible) return@suMain
        // Only fills lp here, because the view is not yet visible.
        disponi()
        vista.visibility = View.VISIBLE
        aggiungi(vista, lp)
        current = this
    }

    /** Via la bolla e tutto quello che ha accanto. */
    internal fun nascondi() = suMain {
        // Clears current only if it still points to this overlay.
        if (current === this) current = null
        // Side windows are removed even when the bubble is already hidden.
        listOf(etichetta, domanda, finestra).forEach(::togli)
        etichetta = null; domanda = null; finestra = null
        if (!vista.isVisible) return@suMain
        vista.visibility = View.GONE
        togli(vista)
    }

    /** L'aspetto della bolla: a riposo, in registrazione (anelli e collare), in elaborazione. */
    internal fun stato(s: Stato) = suMain {
        stato = s
        // Entering REGISTRA restarts the ring timeline before the window grows.
        if (s == Stato.REGISTRA) vista.registra()
        disponi()
        vista.invalidate()
    }

    /** La taglia della bolla dalle preferenze, subito. */
    fun aggiornaTaglia() = suMain {
        bollaPx = px(Prefs.tagliaBollaDp(servizio))
        disponi()
        vista.invalidate()
    }

    fun hapticFatto() = vibra(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))

    /**
     * Timings alternate off and on: no delay, 40ms on, 80ms off, 40ms on; -1 means no repeat.
     */
    fun hapticNiente() = vibra(VibrationEffect.createWaveform(longArrayOf(0, 40, 80, 40), -1))

    @Suppress("DEPRECATION")
    private fun vibra(e: VibrationEffect) {
        (servizio.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(e)
    }

    /** Un'etichetta accanto alla bolla, via dopo [durataMs]. */
    fun mostraEtichetta(msg: String, durataMs: Long = DURATA_ETICHETTA_MS) = suMain {
        // A new label replaces any label already shown.
        togli(etichetta)
        val tv = scritta(msg).apply { setBackgroundResource(R.drawable.label_bg) }
        etichetta = tv
        aggiungi(tv, accanto())
        // Removes the label only if it is still the current one, so an older timer cannot take
        // down a newer label.
        main.postDelayed({ if (etichetta === tv) { togli(tv); etichetta = null } }, durataMs)
    }

    /** Una domanda con due bottoni: il tocco chiude la domanda e chiama il suo callback. */
    fun mostraDomanda(testo: String, confermaLabel: String, rifiutaLabel: String,
                      onConferma: () -> Unit, onRifiuta: () -> Unit) = suMain {
        togli(domanda)
        val box = LinearLayout(servizio).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.label_bg)
            addView(scritta(testo))
        }
        val fila = LinearLayout(servizio).apply { gravity = Gravity.END }
        // Reject is added first, and with END gravity confirm ends up rightmost.
        for ((nome, azione) in listOf(rifiutaLabel to onRifiuta, confermaLabel to onConferma)) {
            fila.addView(Button(servizio).apply {
                text = nome
                // Clears domanda only if no newer question has replaced this box, then runs the
                // callback.
                setOnClickListener { togli(box); if (domanda === box) domanda = null; azione() }
            })
        }
        box.addView(fila)
        domanda = box
        aggiungi(box, accanto())
    }

    // ---- finestra rapida: rail con lingua e registro, a destra i valori ----

    private fun apriFinestra() {
        togli(finestra)
        // Window sizes come from the screen size, density and font scale.
        val m = MisureFinestra.calcola(dm.widthPixels, dm.heightPixels, dm.density, servizio.resources.configuration.fontScale)
        val rail = LinearLayout(servizio).apply { orientation = LinearLayout.VERTICAL }
        val valori = LinearLayout(servizio).apply { orientation = LinearLayout.VERTICAL }
        val radice = LinearLayout(servizio).apply {
            setBackgroundResource(R.drawable.finestra_bg)
            setPadding(px(8), px(8), px(8), px(8))
            addView(rail, LinearLayout.LayoutParams(m.rail, ViewGroup.LayoutParams.MATCH_PARENT))
            // Width 0 with weight 1 gives the values column all the space left after the rail.
            addView(ScrollView(servizio).apply { addView(valori) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            // Un tocco fuori chiude la finestra.
            setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_OUTSIDE) chiudiFinestra(); false }
        }
        // The index of each entry matches its rail child, because the rail views are added in this
        // order.
        val voci = listOf("Lingua" to { valoriLingua(valori) }, "Registro" to { valoriRegistro(valori) })
        // Highlights rail item i and rebuilds the values column from that entry's builder.
        fun scegli(i: Int) {
            for (j in voci.indices) rail.getChildAt(j).setBackgroundResource(
                if (j == i) R.drawable.finestra_rail_on else R.drawable.finestra_rail)
            valori.removeAllViews()
            voci[i].second()
        }
        voci.forEachIndexed { i, (nome, _) ->
            rail.addView(scritta(nome).apply { setOnClickListener { scegli(i) } },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(4) })
        }
        scegli(0)
        finestra = radice
        // FLAG_WATCH_OUTSIDE_TOUCH is what delivers the ACTION_OUTSIDE event that closes the
        // window.
        aggiungi(radice, parametri(m.larghezza, m.altezzaValori).apply {
            gravity = Gravity.CENTER
            flags = flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        })
    }

    private fun chiudiFinestra() { togli(finestra); finestra = null }

    /** Le lingue rapide; la scelta diventa la lingua di dettatura. */
    private fun valoriLingua(valori: LinearLayout) {
        val corrente = Prefs.language(servizio)
        for (c in Prefs.lingueRapide(servizio))
            valore(valori, Lingue.nome(servizio, c), c == corrente) { Prefs.setLanguage(servizio, c) }
    }

    /** I registri per l'app in uso; "Automatico" toglie la scelta e lascia decidere la tabella. */
    private fun valoriRegistro(valori: LinearLayout) {
        // May be null when no app has been seen yet.
        val app = KeyboardWatcherService.pacchettoAttivo
        val attivo = RegistroScrittura.attivo(servizio, app)
        val forzato = RegistroScrittura.forzato(servizio, app)
        // The "Automatico" label shows in parentheses the register the table picks, only when
        // nothing is forced.
        valore(valori, "Automatico" + if (!forzato && attivo != null) " (${attivo.etichetta})" else "", !forzato) {
            // An empty code removes the per-app choice.
            Prefs.setRegistroApp(servizio, app, "")
        }
        for (r in RegistroScrittura.Registro.entries)
            valore(valori, r.etichetta, forzato && r == attivo) { Prefs.setRegistroApp(servizio, app, r.codice) }
    }

    /**
     * Every value applies its choice and then closes the whole window.
     */
    private fun valore(valori: LinearLayout, nome: String, scelto: Boolean, scegli: () -> Unit) {
        valori.addView(scritta(nome).apply {
            setBackgroundResource(if (scelto) R.drawable.finestra_valore_on else R.drawable.finestra_valore)
            setOnClickListener { scegli(); chiudiFinestra() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(4) })
    }

    // ---- finestre ----

    /** Posizione e misura della finestra della bolla: in registrazione si allarga per gli anelli. */
    private fun disponi() {
        val anelli = stato == Stato.REGISTRA
        // While recording, the window side becomes MisureAnelli.latoFinestra, and its origin is
        // derived from the bubble corner by originaX/originY.
        val lato = if (anelli) MisureAnelli.latoFinestra(bollaPx) else bollaPx
        lp.width = lato; lp.height = lato
        lp.x = if (anelli) MisureAnelli.originaX(bx, bollaPx) else bx
        lp.y = if (anelli) MisureAnelli.originaY(by, bollaPx) else by
        if (vista.isVisible) runCatching { wm.updateViewLayout(vista, lp) }
    }

    /** Etichette e domande: sotto la bolla, o sopra se la bolla sta nella meta' bassa. */
    private fun accanto() = parametri(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        // In the lower half, BOTTOM gravity measures y from the bottom edge. With height 2400, by
        // 1800 and 8dp = 22, y = 622, so the label's bottom sits at 1778, 22px above the bubble.
        // Otherwise it goes 8dp below the bubble's bottom.
        if (by > dm.heightPixels / 2) { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; y = dm.heightPixels - by + px(8) }
        else { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = by + bollaPx + px(8) }
    }

    /**
     * Every window is an overlay that takes no input focus; top-start gravity makes x and y
     * offsets from the top-left corner.
     */
    private fun parametri(w: Int, h: Int) = WindowManager.LayoutParams(w, h,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START }

    private fun scritta(s: String) = TextView(servizio).apply {
        text = s
        setTextColor(Color.WHITE)
        textSize = 15f
        setPadding(px(12), px(10), px(12), px(10))
    }

    private fun aggiungi(v: View, p: WindowManager.LayoutParams) {
        // Failures are logged and not rethrown, so callers continue even if the window did not
        // appear.
        runCatching { wm.addView(v, p) }.onFailure { Log.w("BririVik", "[BOLLA] finestra non mostrata: ${it.message}") }
    }

    private fun togli(v: View?) {
        // Removal errors, such as for a view that was never added, are ignored.
        if (v != null) runCatching { wm.removeView(v) }
    }

    private fun px(dp: Int) = (dp * dm.density).roundToInt()

    private fun suMain(f: () -> Unit) {
        // Runs immediately on the main thread; from any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post(f)
    }

    companion object {
        const val DURATA_ETICHETTA_MS = 3000L

        /** La bolla sullo schermo, o null. */
        @Volatile var current: BubbleOverlay? = null
            private set
    }
}
