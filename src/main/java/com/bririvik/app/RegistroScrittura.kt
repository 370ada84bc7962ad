package com.bririvik.app

import android.content.Context

/**
 * Sceglie quale stile usare guardando l'app in cui stai scrivendo.
 *
 * Due piani, in ordine:
 *  1. i tuoi override ([Prefs.registroApp]) - se hai scelto tu uno stile per
 *     quell'app, vince quello;
 *  2. la tabella qui sotto, per pacchetto.
 */
object RegistroScrittura {

    /**
     * `codice` is the value `daCodice` matches against; `etichetta` is only for display.
     */
    enum class Registro(val codice: String, val etichetta: String) {
        CHAT("chat", "Chat"),
        PROFESSIONALE("professional", "Lavoro"),
        EMAIL("email", "Email"),
        DOCUMENTO("document", "Nota"),
        RICERCA("search", "Ricerca"),
    }

    /**
     * The match is exact and case-sensitive. A null or unknown code gives null, so `attivo` falls
     * back to the package table.
     */
    fun daCodice(codice: String?): Registro? = Registro.entries.firstOrNull { it.codice == codice }

    fun daPacchetto(pacchetto: String?): Registro? {
        // Null, empty or blank packages give no style.
        val p = pacchetto?.trim().orEmpty()
        if (p.isEmpty()) return null
        // Sets are tried in this order, so a package listed in more than one set takes the first
        // match.
        return when (p) {
            in CHAT -> Registro.CHAT
            in PROFESSIONALE -> Registro.PROFESSIONALE
            in EMAIL -> Registro.EMAIL
            in DOCUMENTO -> Registro.DOCUMENTO
            in RICERCA -> Registro.RICERCA
            else -> null
        }
    }

    /** Vale quello che hai deciso tu, se c'e'; altrimenti quello della tabella. */
    fun attivo(ctx: Context, pacchetto: String?): Registro? =
        daCodice(Prefs.registroApp(ctx, pacchetto)) ?: daPacchetto(pacchetto)

    /** Il codice del registro attivo (vuoto = nessun registro). */
    fun codiceAttivo(ctx: Context, pacchetto: String?): String =
        attivo(ctx, pacchetto)?.codice.orEmpty()

    /** Vero quando lo stile e' una tua scelta e non un'ipotesi dell'app. */
    fun forzato(ctx: Context, pacchetto: String?): Boolean =
        Prefs.registroApp(ctx, pacchetto).isNotEmpty()

    // --- Le app note, per categoria. ---

    private val CHAT = setOf(
        "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger",
        "org.telegram.plus", "com.facebook.orca", "com.facebook.katana",
        "com.facebook.mlite", "com.instagram.android", "com.instagram.lite",
        "com.twitter.android", "com.x.android", "com.snapchat.android",
        "com.zhiliaoapp.musically", "com.discord", "org.thoughtcrime.securesms",
        "com.reddit.frontpage", "com.pinterest",
        "com.google.android.apps.messaging", "com.samsung.android.messaging",
        "com.viber.voip",
    )

    /**
     * Matching is exact and case-sensitive, so the capital letter in "com.Slack" matters.
     */
    private val PROFESSIONALE = setOf(
        "com.Slack", "com.microsoft.teams", "com.linkedin.android",
    )

    private val EMAIL = setOf(
        "com.google.android.gm", "com.microsoft.office.outlook",
        "com.samsung.android.email.provider", "ch.protonmail.android",
        "com.yahoo.mobile.client.android.mail", "com.fsck.k9",
        "me.bluemail.mail",
    )

    private val DOCUMENTO = setOf(
        "com.google.android.keep", "com.google.android.apps.docs.editors.docs",
        "com.microsoft.office.word", "com.microsoft.office.onenote",
        "notion.id", "com.evernote", "md.obsidian",
        "com.samsung.android.app.notes",
    )

    private val RICERCA = setOf(
        "com.google.android.googlequicksearchbox", "com.openai.chatgpt",
        "com.anthropic.claude", "com.google.android.apps.bard",
        "ai.perplexity.app.android", "com.microsoft.bing",
    )
}
