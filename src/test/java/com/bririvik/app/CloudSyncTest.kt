/*
 * Checks account handling and dictionary sync against the fake backend. It covers sign-up,
 * restoring from a refresh token, and merging the dictionaries of two phones. It also covers
 * deletion tombstones that beat older entries, the quota and language list, a single retry after
 * an expired access token, which refresh failures drop the account, and the case-insensitive merge
 * of entries.
 */
package com.bririvik.app

import com.bririvik.stub.BackendFinto
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudSyncTest : Banco() {

    /**
     * Builds a dictionary entry; quando defaults to now, so tests that need an entry to lose
     * against a tombstone pass a time an hour earlier.
     */
    private fun voce(termine: String, vararg varianti: String, fonte: String = "auto", fissata: Boolean = false,
                     uso: Int = 0, quando: String = Lapidi.adesso(), nota: String = "") =
        UserDictionary.Entry(termine, nota, "", uso, varianti.toMutableList(), fonte, fissata, quando)

    private fun termini() = UserDictionary.load(app).map { it.term }.sorted()

    /** Un altro telefono dello stesso account: preferenze sue, accesso con la password. */
    private fun altroTelefono(vararg voci: UserDictionary.Entry) {
        // Logging out, clearing preferences and logging in with the password imitates a second
        // device with its own local state.
        CloudSyncManager.logout(app)
        Prefs.sp(app).edit().clear().commit()
        CloudSyncManager.login(app, "anna@prova.it", "password-lunga")
        UserDictionary.save(app, voci.toList())
    }

    @Test
    fun accountSincroniaQuotaELingue() {
        accedi()
        // A second sign-up with the same email is rejected, and the session opened by the first
        // one stays open.
        assertThrows(CloudSync.CloudException::class.java) { CloudSyncManager.signUp(app, "anna@prova.it", "password-lunga") }
        assertTrue(CloudSyncManager.isLoggedIn())
        val rt = Prefs.cloudRefreshToken(app)
        CloudSyncManager.logout(app)
        assertFalse(CloudSyncManager.hasAccount(app))
        // Storing only the refresh token leaves an account without a live session, which restore
        // turns back into one.
        Prefs.setCloudSession(app, rt, "anna@prova.it", "")
        assertTrue(CloudSyncManager.hasAccount(app) && !CloudSyncManager.isLoggedIn())
        assertTrue(CloudSyncManager.restore(app))
        // Restore rotates the refresh token, so the stored one is no longer rt.
        assertNotEquals(rt, Prefs.cloudRefreshToken(app))

        val primaOra = Lapidi.comeIso(Instant.now().minusSeconds(3600))
        UserDictionary.save(app, listOf(voce("Kubernetes", "Kubernetis", quando = primaOra), voce("Grafana", quando = primaOra)))
        // The first sync uploads two entries. The second phone then merges its Terraform with
        // them, giving 3, and receives the Kubernetes variant from the server.
        assertEquals(2, CloudSyncManager.syncDictionary(app))
        altroTelefono(voce("Terraform"))
        assertEquals(3, CloudSyncManager.syncDictionary(app))
        assertEquals(listOf("Kubernetis"), UserDictionary.load(app).first { it.term == "Kubernetes" }.variants)
        UserDictionary.save(app, UserDictionary.load(app).filter { it.term != "Grafana" })
        // Removing an entry locally also needs segnaCancellato to record a tombstone, so that the
        // following sync spreads the deletion.
        CloudSyncManager.segnaCancellato(app, "Grafana")
        CloudSyncManager.syncDictionary(app)
        assertEquals(listOf("Kubernetes", "Terraform"), termini())
        // This phone still holds Kubernetes and Grafana dated an hour ago. After sync Grafana
        // stays deleted because its tombstone is newer, while Kubernetes remains.
        altroTelefono(voce("Kubernetes", quando = primaOra), voce("Grafana", quando = primaOra))
        CloudSyncManager.syncDictionary(app)
        assertEquals(listOf("Kubernetes", "Terraform"), termini())
        val (remoto, lapidi) = CloudSync.pullDictionaryFull(CloudSyncManager.ensureSession(app))
        // The server keeps tombstones keyed by the lowercase term.
        assertEquals(setOf("grafana"), lapidi.keys)
        assertEquals(2, remoto.size)

        val quota = CloudSyncManager.quota(app)
        assertEquals("free", quota.getString("plan"))
        assertEquals(2000, quota.getInt("limit"))
        val lingue = Lingue.elenco(app)
        assertTrue(Lingue.Voce("it", "Italiano", false) in lingue && Lingue.Voce("la", "Latina", true) in lingue)
    }

    @Test
    fun accessoScadutoSiRinnovaUnaVoltaERipete() {
        accedi()
        UserDictionary.save(app, listOf(voce("Grafana")))
        // With access tokens expired, the next call has to refresh once and retry, so both the
        // sync and the quota read still succeed.
        BackendFinto.scadiAccessi()
        assertEquals(1, CloudSyncManager.syncDictionary(app))
        BackendFinto.scadiAccessi()
        assertEquals(0, CloudSyncManager.quota(app).getInt("used"))
        CloudSyncManager.logout(app)
        // After logout no session is left, so the quota call throws.
        assertThrows(CloudSync.CloudException::class.java) { CloudSyncManager.quota(app) }
    }

    @Test
    fun rinnovoRifiutatoSganciaLaReteAssenteNo() {
        val rt = soloTokenSalvato()
        // With the backend stopped, restore fails as on a missing network. The refresh token is
        // kept, so a later restore succeeds.
        BackendFinto.ferma()
        try {
            assertFalse(CloudSyncManager.restore(app))
        } finally {
            BackendFinto.avvia()
        }
        assertEquals(rt, Prefs.cloudRefreshToken(app))
        assertTrue(CloudSyncManager.restore(app))

        CloudSyncManager.logout(app)
        // The old token was already rotated by the restore above, so the server rejects it, and
        // that rejection drops the stored account.
        Prefs.setCloudSession(app, rt, "anna@prova.it", "")
        assertThrows(CloudSync.AuthRejected::class.java) { CloudSyncManager.quota(app) }
        assertFalse(CloudSyncManager.hasAccount(app))
        // Only 400, 401 and 403 count as definitive rejections; 404, 429 and 500 do not.
        assertEquals(listOf(true, true, true, false, false, false),
            listOf(400, 401, 403, 404, 429, 500).map { SessioneCloud.rifiutoDefinitivo(it) })
    }

    @Test
    fun mergeEntriesUnisceSenzaMaiuscole() {
        // Entries merge case-insensitively on the term. The local spelling "Kotlin" and the local
        // order come first, followed by new remote terms. Variants are joined ignoring case and
        // surrounding spaces, with blanks dropped: kotlin1, Kt, kotlinx. The newer remote entry's
        // source, pin, count and note are kept.
        val unite = CloudSync.mergeEntries(
            listOf(voce("Kotlin", "kotlin1", "Kt", uso = 2, quando = "2024-01-01T00:00:00+00:00"), voce("Solo", uso = 3)),
            listOf(voce("kotlin", "kt", " KOTLIN1 ", "", "kotlinx", fonte = "manual", fissata = true, uso = 7,
                quando = "2025-01-01T00:00:00+00:00", nota = "linguaggio"), voce("Altro")))
        assertEquals(listOf("Kotlin", "Solo", "Altro"), unite.map { it.term })
        assertEquals(voce("Kotlin", "kotlin1", "Kt", "kotlinx", fonte = "manual", fissata = true, uso = 7,
            quando = "2025-01-01T00:00:00+00:00", nota = "linguaggio"), unite[0])
        assertEquals(3, unite[1].usageCount)
    }
}
