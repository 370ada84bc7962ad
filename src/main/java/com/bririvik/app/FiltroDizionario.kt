package com.bririvik.app

import java.text.Normalizer
import java.time.Instant
import java.util.Locale

/**
 * Ricerca, filtri di vista e sezioni del dizionario: pura, senza Android
 * (ricerca su termini e varianti con fold diacritici, sezione "★" per le
 * fissate).
 */
object FiltroDizionario {

    const val SEZIONE_FISSATE = "★"
    const val SEZIONE_ALTRO = "#"

    enum class Vista { TUTTE, PREFERITE, SOLO_QUI }

    fun chiave(s: String): String {
        // NFD splits accented letters from their marks, so "Città" gives "citta".
        val norm = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        return norm.lowercase(Locale.ROOT).trim()
    }

    /**
     * Ricerca su termine + varianti, intersezione con il filtro di vista:
     * - TUTTE: nessun filtro di vista;
     * - PREFERITE: solo le voci fissate;
     * - SOLO_QUI: solo termini modificati dopo l'ultima sincronizzazione
     *   (se non si è mai sincronizzato si mostra tutto).
     */
    fun filtra(
        voci: List<UserDictionary.Entry>,
        query: String,
        vista: Vista = Vista.TUTTE,
        ultimoSync: String = "",
    ): List<UserDictionary.Entry> {
        // A blank query gives an empty key, which matches every entry in view.
        val q = chiave(query)
        return voci.filter { voce ->
            val inVista = when (vista) {
                Vista.TUTTE -> true
                Vista.PREFERITE -> voce.pinned
                Vista.SOLO_QUI -> soloQui(voce, ultimoSync)
            }
            inVista && (
                q.isEmpty()
                    || chiave(voce.term).contains(q)
                    || voce.variants.any { chiave(it).contains(q) }
                )
        }
    }

    fun soloQui(e: UserDictionary.Entry, ultimoSync: String): Boolean {
        if (ultimoSync.isBlank()) return true
        // Once a sync exists, entries without an update time are left out.
        if (e.updatedAt.isBlank()) return false
        val modificato: Instant = Lapidi.data(e.updatedAt) ?: return false
        // An unreadable sync time counts as never synced, so every entry stays in view, while an
        // unreadable update time hides the entry.
        val sincronizzato: Instant = Lapidi.data(ultimoSync) ?: return true
        // Strictly after: an entry updated at exactly the sync time is excluded.
        return modificato.isAfter(sincronizzato)
    }

    sealed interface Elemento {
        data class Sezione(val etichetta: String) : Elemento
        data class Voce(val entry: UserDictionary.Entry) : Elemento
    }

    /**
     * Inserisce un'intestazione di sezione ogni volta che cambia la sezione
     * nell'ordine dato: "★" per le fissate, altrimenti la lettera iniziale
     * normalizzata, "#" se non è una lettera.
     */
    fun conSezioni(voci: List<UserDictionary.Entry>): List<Elemento> {
        val lista = mutableListOf<Elemento>()
        var correnteChiave: String? = null
        for (voce in voci) {
            val chiaveSezione = if (voce.pinned) SEZIONE_FISSATE else iniziale(voce.term)
            // A header is added only when the key changes, so the input should already be ordered
            // by ordina; otherwise a letter can get several headers.
            if (chiaveSezione != correnteChiave) {
                lista.add(Elemento.Sezione(chiaveSezione))
                correnteChiave = chiaveSezione
            }
            lista.add(Elemento.Voce(voce))
        }
        return lista
    }

    fun iniziale(termine: String): String {
        val c = chiave(termine).firstOrNull()
        // An empty term or one starting with a digit, like "3d", goes under "#".
        return if (c != null && c.isLetter()) c.toString().uppercase(Locale.ROOT) else SEZIONE_ALTRO
    }

    /**
     * Prima le fissate, poi le altre in ordine per chiave normalizzata
     * (diacritici ripiegati sulla lettera base).
     */
    fun ordina(voci: List<UserDictionary.Entry>): List<UserDictionary.Entry> =
        voci.sortedWith(
            compareByDescending<UserDictionary.Entry> { it.pinned }
                .thenBy { chiave(it.term) },
        )
}
