package com.bririvik.app

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Lapidi del dizionario personale: per ogni termine rimosso, la data della
 * rimozione. Servono a due cose:
 *   - far valere la cancellazione: la voce risorge solo se torna detta
 *     DOPO la rimozione.
 *   - far morire i fantasmi: una rimozione più vecchia di 90 giorni
 *     vale zero e si butta.
 */
object Lapidi {

    /** Periodo oltre il quale la cancellazione non conta più. */
    const val GIORNI_VALIDITA: Long = 90

    // ISO UTC al secondo, con offset esplicito (+00:00).
    private val ISO_COME_PYTHON: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC)

    fun comeIso(istante: Instant): String =
        ISO_COME_PYTHON.format(istante.truncatedTo(ChronoUnit.SECONDS))

    fun adesso(): String = comeIso(Instant.now())

    /** Accetta sia l'istante con Z sia quello con offset; testo vuoto o
     *  illeggibile dà null. */
    fun data(valore: String?): Instant? {
        if (valore.isNullOrBlank()) return null
        return try {
            Instant.parse(valore)
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(valore).toInstant()
            } catch (_: Exception) {
                null
            }
        }
    }

    fun chiave(termine: String?): String = (termine ?: "").trim().lowercase()

    fun normalizza(lapidi: Map<String, String?>?): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for ((t, iso) in lapidi ?: emptyMap()) {
            val k = chiave(t)
            if (k.isEmpty()) continue
            // A missing or unreadable date becomes the current time, so such a tombstone is
            // renewed on every pass and never expires.
            out[k] = data(iso)?.let { comeIso(it) } ?: adesso()
        }
        return out
    }

    /** Sul termine vince la rimozione più tarda. */
    fun unisci(a: Map<String, String?>?, b: Map<String, String?>?): Map<String, String> {
        val base = normalizza(a).toMutableMap()
        for ((k, iso) in normalizza(b)) {
            val giaQua = data(base[k])
            val arriva = data(iso)
            // Values in base are already normalized and readable, so giaQua is null only when k is
            // absent; on equal dates the entry from a stays.
            if (k !in base || giaQua == null || (arriva != null && arriva.isAfter(giaQua))) {
                base[k] = iso
            }
        }
        return base
    }

    /** Tiene solo le lapidi entro GIORNI_VALIDITA: oltre, la rimozione pesa
     *  zero e si butta. Lapide senza data leggibile = viva. */
    fun nonScadute(lapidi: Map<String, String?>?): Map<String, String> {
        val tetto = Instant.now().minus(GIORNI_VALIDITA, ChronoUnit.DAYS)
        // A tombstone exactly GIORNI_VALIDITA days old is still kept.
        return normalizza(lapidi).filterValues { (data(it) ?: Instant.now()) >= tetto }
    }

    /** Sopravvive la voce che torna detta dopo ogni sua rimozione viva. */
    fun sopravvive(voce: UserDictionary.Entry, lapidi: Map<String, String>): Boolean {
        val t = data(lapidi[chiave(voce.term)]) ?: return true
        // Strictly after: an entry updated in the same second as the removal, or with no readable
        // updatedAt, stays removed.
        return data(voce.updatedAt)?.isAfter(t) ?: false
    }

    /** (voci vive, lapidi ancora portate): si potano le lapidi scadute e
     *  quelle dei termini che sono sopravvissuti. */
    fun applica(
        voci: List<UserDictionary.Entry>,
        lapidi: Map<String, String?>?,
    ): Pair<List<UserDictionary.Entry>, Map<String, String>> {
        val vive = nonScadute(lapidi)
        val sopravvissute = voci
            .filter { it.term.isNotBlank() }
            .filter { sopravvive(it, vive) }
            .toMutableList()
        val presenti = sopravvissute.map { chiave(it.term) }.toSet()
        // Tombstones of terms that came back are dropped; entries with a blank term are dropped
        // entirely.
        val restano = vive.filterKeys { it !in presenti }
        return sopravvissute to restano
    }

    /** Segna i termini tolti: data di rimozione, o adesso per default. */
    fun segna(
        lapidi: Map<String, String?>?,
        termini: List<String>,
        quando: String? = null,
    ): Map<String, String> {
        val q = quando ?: adesso()
        val out = normalizza(lapidi).toMutableMap()
        for (t in termini) {
            val k = chiave(t)
            // Stored as given; an unreadable quando turns into the current time at the next
            // normalize.
            if (k.isNotEmpty()) out[k] = q
        }
        return out
    }

    fun fromJson(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return linkedMapOf()
        return try {
            val obj = JSONObject(raw)
            // Non-string values are kept as their text; malformed JSON gives an empty map instead
            // of an error.
            normalizza(obj.keys().asSequence().associateWith { obj.optString(it) })
        } catch (_: Exception) {
            linkedMapOf()
        }
    }

    fun toJson(lapidi: Map<String, String>): JSONObject =
        JSONObject().apply { lapidi.forEach { (k, v) -> put(k, v) } }
}
