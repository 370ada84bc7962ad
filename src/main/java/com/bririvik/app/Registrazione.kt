package com.bririvik.app

/**
 * Le regole del modulo di registrazione, fuori dall'Activity cosi' si verificano
 * senza schermo.
 *
 * Gli errori sono spiegati con frasi che dicono anche cosa fare dopo.
 */
object Registrazione {

    /** Lunghezza minima della password. */
    const val LUNGHEZZA_MINIMA = 8

    /** I problemi del modulo, nell'ordine in cui vengono controllati. */
    enum class Guasto {
        /**
         * The declaration order follows the order of the checks: only the first problem found is
         * reported.
         */
        EMAIL_MANCA, EMAIL_STORTA, PASSWORD_MANCA, PASSWORD_CORTA, PASSWORD_DIVERSE
    }

    /**
     * The access checks run first, so an empty password yields PASSWORD_MANCA, not PASSWORD_CORTA.
     */
    fun guastoRegistrazione(email: String, password: String, conferma: String): Guasto? {
        guastoAccesso(email, password)?.let { return it }
        // The length counts UTF-16 chars, and the password is not trimmed.
        if (password.length < LUNGHEZZA_MINIMA) return Guasto.PASSWORD_CORTA
        if (password != conferma) return Guasto.PASSWORD_DIVERSE
        return null
    }

    /** Per l'accesso la password non si "prova": si controlla solo che ci sia. */
    fun guastoAccesso(email: String, password: String): Guasto? {
        // Only the email is trimmed before checking.
        val e = email.trim()
        return when {
            e.isEmpty() -> Guasto.EMAIL_MANCA
            !sembraEmail(e) -> Guasto.EMAIL_STORTA
            password.isEmpty() -> Guasto.PASSWORD_MANCA
            else -> null
        }
    }

    /** Vera se pare un indirizzo email. */
    fun sembraEmail(testo: String): Boolean =
        testo.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$"))

    /**
     * Trasforma il rifiuto grezzo del server in una frase che porta a una azione.
     * null = nessuna spiegazione nota.
     */
    fun spiegaRifiuto(codice: Int, corpo: String): String? {
        // Lower-casing makes the text matches case-insensitive.
        val b = corpo.lowercase()
        return when {
            // The first matching branch wins, and body text is checked before status codes.
            b.contains("user_already_exists") || b.contains("already registered") ->
                "Questo indirizzo \u00e8 gi\u00e0 registrato: premi \u00abHo gi\u00e0 un account\u00bb e accedi."
            b.contains("email_not_confirmed") || b.contains("email not confirmed") ->
                "Devi prima confermare l'indirizzo: apri l'email che ti abbiamo mandato."
            // Stessa frase per email sbagliata e per password sbagliata.
            b.contains("invalid_credentials") || b.contains("invalid login") ->
                "Email o password non corretti."
            b.contains("weak_password") || b.contains("password should be") ->
                "Password troppo debole: usa almeno $LUNGHEZZA_MINIMA caratteri."
            b.contains("validation_failed") || b.contains("invalid email") ->
                "Questo indirizzo email non sembra valido."
            // A 429 gets this sentence even when the body matches none of the known texts.
            b.contains("over_email_send_rate_limit") ||
            b.contains("over_request_rate_limit") || codice == 429 ->
                "Troppi tentativi ravvicinati. Riprova fra qualche minuto."
            // Any 5xx whose body matched nothing above.
            codice >= 500 -> "Il server non risponde. Riprova fra poco."
            else -> null
        }
    }
}
