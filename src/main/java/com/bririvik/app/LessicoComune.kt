package com.bririvik.app

import android.content.Context
import android.util.Log

/**
 * Lessico italiano comune (le forme flesse più usate) e i suoi indici.
 *
 * Serve a una domanda sola: "questa parola è una forma comune
 * dell'italiano?". Oltre alla forma esatta si guarda la radice data da
 * MorfologiaIt (forma flessa -> radice), così anche una flessione non
 * presente nell'elenco viene riconosciuta. Se l'elenco non c'è il filtro
 * resta spento.
 */
object LessicoComune {

    private const val ASSET = "lessico_it.txt"

    /** Quante prime righe dell'elenco vengono lette. */
    const val SOGLIA_RANGO = 30_000

    /** Lunghezza minima di parole e radici prese in considerazione. */
    const val LUNGHEZZA_MINIMA = 4

    @Volatile private var forme: Set<String>? = null
    @Volatile private var radici: Set<String> = emptySet()

    /** Pigro, una volta sola. */
    @Synchronized
    fun carica(ctx: Context) {
        if (forme != null) return
        val f = HashSet<String>(60_000)
        val r = HashSet<String>(30_000)
        try {
            ctx.assets.open(ASSET).bufferedReader().use { br ->
                var n = 0
                for (riga in br.lineSequence()) {
                    // Blank lines count toward SOGLIA_RANGO too, since n grows before the empty
                    // check.
                    if (n >= SOGLIA_RANGO) break
                    n++
                    val w = MorfologiaIt.norm(riga)
                    if (w.isEmpty()) continue
                    f.add(w)
                    MorfologiaIt.radice(w)?.let { if (it.length >= LUNGHEZZA_MINIMA) r.add(it) }
                }
            }
            Log.i(TAG, "[LESSICO] ${f.size} forme comuni, ${r.size} radici")
        } catch (e: Exception) {
            Log.w(TAG, "[LESSICO] elenco non disponibile (${e.message}): filtro spento")
            // forme ends as an empty set, not null, so later calls never retry and disponibile()
            // stays false.
            f.clear(); r.clear()   // mai a metà: o ci siamo o si spegne
        }
        // radici is written before forme; readers check forme first, so seeing it non-null means
        // radici is already in place.
        radici = r; forme = f        // ultima forme=: pubblica dietro di sé
    }

    fun disponibile(): Boolean = !forme.isNullOrEmpty()

    /** Vero se la parola è comune: forma esatta dell'elenco, o una radice
     *  comune. Sotto LUNGHEZZA_MINIMA lettere, o con caratteri che non sono
     *  lettere, è falso. Falso anche a elenco non caricato. */
    fun eComune(parola: String): Boolean = eComune(parola, forme.orEmpty(), radici)

    /** Solo la forma esatta dell'elenco, niente radice. */
    fun eFormaEsatta(parola: String): Boolean = eFormaEsatta(parola, forme.orEmpty())

    /** Testabile sui propri insiemi. */
    fun eFormaEsatta(parola: String, forme: Set<String>): Boolean {
        if (forme.isEmpty()) return false
        val w = MorfologiaIt.norm(parola)
        // Length and letters are checked on the normalized form, not on the raw input.
        if (w.length < LUNGHEZZA_MINIMA || !w.all { it.isLetter() }) return false
        return w in forme
    }

    /** Testabile sui propri insiemi. */
    fun eComune(parola: String, forme: Set<String>, radici: Set<String>): Boolean {
        if (forme.isEmpty()) return false
        val w = MorfologiaIt.norm(parola)
        if (w.length < LUNGHEZZA_MINIMA || !w.all { it.isLetter() }) return false
        if (w in forme) return true
        // A word with no radice, or a radice shorter than LUNGHEZZA_MINIMA, is not common.
        return MorfologiaIt.radice(w)?.let { it.length >= LUNGHEZZA_MINIMA && it in radici } == true
    }

    /** Tag di logcat. */
    private const val TAG = "BririVik"
}
