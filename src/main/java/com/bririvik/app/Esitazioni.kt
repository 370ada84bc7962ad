package com.bririvik.app

/**
 * Toglie dal testo dettato le esitazioni vocali ("uhm", "ehm", ...), solo su parole intere,
 * poi ripulisce gli spazi rimasti.
 */
object Esitazioni {
    /** Interiezioni trattate come esitazioni. */
    private val SUONI = listOf("uhm", "ehm", "um", "uh", "mmm", "hmm", "mah")

    // Un suono della lista come parola intera (`(?<!\w)…(?!\w)`), seguito da virgola con spazi,
    // da soli spazi, dalla fine o da un segno di punteggiatura (che resta): il separatore catturato
    // serve a conservare un eventuale a capo.
    private val RE: Regex = Regex(
        "(?<!\\w)(?:" + SUONI.joinToString("|") { Regex.escape(it) } + ")(?!\\w)((?:\\s*,\\s*|\\s+|$|(?=[.:;!?])))",
        RegexOption.IGNORE_CASE,
    )

    private val SPAZI = Regex(" {2,}")

    // Spazi (e la virgola davanti a un'esitazione tolta) rimasti davanti alla punteggiatura.
    private val SPAZIO_PRIMA_DI_PUNTO = Regex(",?[ \\t]+([,.:;!?])")

    // Spazi e tabulazioni attorno agli a capo.
    private val BORDI_DI_RIGA = Regex("[ \\t]*\\n[ \\t]*")

    /** Toglie le esitazioni. Le stringhe vuote o di soli spazi tornano invariate. */
    fun togli(text: String): String {
        if (text.isBlank()) return text
        // A hesitation whose separator held a line break becomes "\n", otherwise a space. Later
        // passes collapse the double spaces and the spaces before punctuation left behind.
        // Example: "Ehm, ciao uhm" becomes " ciao " and then "ciao".
        val ripulito = text
            .replace(RE) { if (it.groupValues[1].contains('\n')) "\n" else " " }
            .replace(SPAZI, " ")
            .replace(SPAZIO_PRIMA_DI_PUNTO) { it.groupValues[1] }
            .replace(BORDI_DI_RIGA, "\n")
        // Removes the space left where the first or last word was a hesitation.
        return ripulito.trim()
    }
}
