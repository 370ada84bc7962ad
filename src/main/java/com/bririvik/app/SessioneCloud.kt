package com.bririvik.app

object SessioneCloud {

    /** 400, 401 e 403 sono rifiuti definitivi: non ha senso ritentare. */
    fun rifiutoDefinitivo(code: Int): Boolean =
        code == 400 || code == 401 || code == 403
}
