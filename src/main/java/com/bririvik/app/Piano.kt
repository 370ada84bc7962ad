package com.bririvik.app

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.floor
import org.json.JSONObject

/**
 * Piano dell'utente. Questo file fa solo due cose:
 *
 *  1. legge la risposta JSON e la mette in forma maneggevole;
 *  2. decide quale avviso far vedere, in una sola cosa, con priorità fissa.
 */
object Piano {

    /** Una lettura riuscita della risposta sullo stato del piano. */
    data class Stato(
        val piano: String,
        val usate: Int,
        val limite: Int,                   // 0 o meno = illimitato
        val minutiUsati: Double?,
        val minutiLimite: Int?,
        val illimitato: Boolean,
        val scadenza: String?,             // trial_expires_at oppure pro_until
        val giorni: Int?,                  // interi da oggi; negativi se scaduta
        val inProva: Boolean,
        val bloccato: Boolean,
        val statoFatturazione: String?,    // billing_status
        val rinnovo: String?,              // next_billed_at, se c'è
        val avviso: Avviso,
    ) {
        /** Ci sono minuti usati e un limite di minuti positivo? */
        val haMinuti: Boolean get() = minutiUsati != null && (minutiLimite ?: 0) > 0

        /**
         * Partial minutes are dropped and overuse shows as 0: a limit of 60 with 12.5 used gives
         * 47, and 70 used gives 0.
         */
        val minutiRestanti: Int
            get() = if (minutiUsati == null || minutiLimite == null) 0
                    else floor(minutiLimite - minutiUsati).toInt().coerceAtLeast(0)

        /** Percentuale per la barra sulle parole (al 100% sta ferma). 0 se illimitato. */
        val percentualeParole: Int
            get() = if (illimitato || limite <= 0) 0
                    else (usate.toLong() * 100 / limite).toInt().coerceIn(0, 100)

        /** Percentuale per la barra sui minuti. 0 se non si usa. */
        val percentualeMinuti: Int
            get() = if (!haMinuti) 0
                    else ((minutiUsati!! * 100) / minutiLimite!!).toInt().coerceIn(0, 100)

        /** La maggiore tra la percentuale sulle parole e quella sui minuti. */
        val percentuale: Int
            get() = maxOf(percentualeParole, percentualeMinuti)

        /** Quale metro è quello pieno. In parità o senza minuti vince la parola. */
        val metroPieno: Metro
            get() = if (haMinuti && percentualeMinuti > percentualeParole) Metro.MINUTI
                    else Metro.PAROLE

        /** Il tipo di blocco, ricavato dall'avviso. */
        val blocco: Blocco
            get() = when (avviso) {
                is Avviso.Sospeso -> Blocco.SOSPESO
                is Avviso.ProvaFinita -> Blocco.PROVA_FINITA
                is Avviso.ServeAbbonamento -> Blocco.SERVE_ABBONAMENTO
                is Avviso.AccessoFino ->
                    // "accesso fino a X" con X già passata: il piano pagato
                    // è andato.
                    if ((giorni ?: 0) < 0) Blocco.ABBONAMENTO_SCADUTO
                    else Blocco.TETTO_RAGGIUNTO
                else -> Blocco.TETTO_RAGGIUNTO
            }

        /**
         * L'abbonamento si propone salvo se sospeso, in rinnovo, senza
         * avviso, o con l'accesso ancora aperto.
         */
        val offriAbbonamento: Boolean
            get() = when (avviso) {
                is Avviso.Sospeso, is Avviso.Rinnovo, is Avviso.Nessuno -> false
                is Avviso.AccessoFino -> (giorni ?: 0) < 0
                else -> true
            }
    }

    /** Un solo avviso alla volta. */
    sealed interface Avviso {
        data class Prova(val giorni: Int) : Avviso
        data class Rinnovo(val quando: String) : Avviso
        /** Accesso valido fino a [quando]. */
        data class AccessoFino(val quando: String) : Avviso
        object Sospeso : Avviso
        /** Piano free con una prova alle spalle. */
        object ProvaFinita : Avviso
        /** Piano free senza prova né accesso pagato. */
        object ServeAbbonamento : Avviso
        object Nessuno : Avviso
    }

    /** A quale metro stiamo guardando. */
    enum class Metro { PAROLE, MINUTI }

    /** Il motivo per cui l'utente è fermo. */
    enum class Blocco { SOSPESO, PROVA_FINITA, ABBONAMENTO_SCADUTO, SERVE_ABBONAMENTO, TETTO_RAGGIUNTO, SCONOSCIUTO }

    /**
     * Legge la risposta. `null` vuol dire "non lo so": risposta assente,
     * `reason:"no_profile"` oppure piano vuoto.
     */
    fun leggi(json: JSONObject?, adessoMs: Long = System.currentTimeMillis()): Stato? {
        json ?: return null
        if (json.optString("reason") == "no_profile") return null
        // A blank plan is treated like a missing answer, not as free.
        val piano = json.optString("plan").takeIf { it.isNotBlank() } ?: return null
        // A missing limit reads as 0, which makes the plan unlimited.
        val limite = json.optInt("limit", 0)

        // Su free con pro_until, o senza trial_expires_at, vale pro_until;
        // altrimenti vale trial_expires_at.
        val tep = testo(json, "trial_expires_at")
        val pu = testo(json, "pro_until")
        // For a free plan pro_until wins even over a trial date; otherwise trial_expires_at wins,
        // with pro_until only as the fallback. So trial with both dates shows the trial date, and
        // free with both shows pro_until.
        val scadenza = if ((piano == "free" && pu != null) || tep == null) pu else tep

        val stato = testo(json, "billing_status")
        val rinnovo = testo(json, "next_billed_at")
        val bloccato = json.optBoolean("bloccato", false)

        // In prova se il piano è trial con una scadenza di prova, o se la
        // fatturazione è "trialing" (in quel caso i giorni contano fino al rinnovo).
        val inProva = (piano == "trial" && tep != null) || stato == "trialing"
        // The warning counts days to next_billed_at while billing is "trialing", but the giorni
        // field always counts to scadenza, so the two numbers can differ.
        val giorniPerIlDecision = giorniA(if (stato == "trialing") rinnovo else tep, adessoMs)

        return Stato(
            piano = piano,
            usate = json.optInt("used", 0),
            limite = limite,
            minutiUsati = numero(json, "minutes_used"),
            minutiLimite = numero(json, "minutes_limit")?.toInt(),
            illimitato = limite <= 0,
            scadenza = scadenza,
            giorni = giorniA(scadenza, adessoMs),
            inProva = inProva,
            bloccato = bloccato,
            statoFatturazione = stato,
            rinnovo = rinnovo,
            avviso = decidi(piano, bloccato, inProva, giorniPerIlDecision, rinnovo, scadenza, pu, tep),
        )
    }

    /**
     * La decisione in una cosa sola, in ordine di importanza: il primo che
     * vale vince, gli altri stanno zitti.
     */
    private fun decidi(
        piano: String,
        bloccato: Boolean,
        inProva: Boolean,
        giorniProva: Int?,
        rinnovo: String?,
        scadenza: String?,
        pu: String?,
        tep: String?,
    ): Avviso = when {
        // Order matters: a suspended account hides everything else, and every free plan is settled
        // before trial or renewal are looked at, so a free plan never shows Prova or Rinnovo.
        bloccato -> Avviso.Sospeso
        piano == "free" && pu != null -> Avviso.AccessoFino(pu)
        piano == "free" && tep != null -> Avviso.ProvaFinita
        piano == "free" -> Avviso.ServeAbbonamento
        // A trial already past its date (negative days) falls through to Rinnovo or AccessoFino,
        // so Prova only ever carries zero or more days.
        inProva && giorniProva != null && giorniProva >= 0 -> Avviso.Prova(giorniProva)
        rinnovo != null -> Avviso.Rinnovo(rinnovo)
        scadenza != null -> Avviso.AccessoFino(scadenza)
        else -> Avviso.Nessuno
    }

    // --- piccoli lettori ---

    /** Il testo sotto [chiave], o `null` se è JSON null, manca o è vuoto:
     *  `optString` renderebbe un null come la stringa "null". */
    private fun testo(json: JSONObject, chiave: String): String? {
        // isNull is also true when the key is missing, so missing and JSON null both give null.
        if (json.isNull(chiave)) return null
        return json.optString(chiave).takeIf { it.isNotBlank() }
    }

    /** Il numero sotto [chiave], o `null` se manca, è null o non è un numero. */
    private fun numero(json: JSONObject, chiave: String): Double? {
        if (!json.has(chiave) || json.isNull(chiave)) return null
        // A value that cannot be read as a number comes back as NaN and is turned into null, so it
        // never reaches the percentages.
        val n = json.optDouble(chiave, Double.NaN)
        return if (n.isNaN()) null else n
    }

    /**
     * Giorni da [adessoMs] alla data, contati in giorni di calendario nel
     * fuso del dispositivo. `null` se la data manca o non si riesce a leggere.
     */
    fun giorniA(iso: String?, adessoMs: Long): Int? {
        if (iso.isNullOrBlank()) return null
        val fuso = ZoneId.systemDefault()
        // Instant.parse is tried first. OffsetDateTime is the fallback for strings with an
        // explicit offset. Anything else counts as no date.
        val istante: Instant = runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
            ?: return null
        // Calendar days in the device zone, not 24-hour spans: at 23:00, an expiry at 01:00 the
        // next day gives 1, and an expiry earlier today gives 0.
        val oggi = Instant.ofEpochMilli(adessoMs).atZone(fuso).toLocalDate()
        val scadenza = istante.atZone(fuso).toLocalDate()
        return ChronoUnit.DAYS.between(oggi, scadenza).toInt()
    }
}
