/*
 * Checks how UserDictionary learns from the gap between dictated and edited text, and how it later
 * applies what it learned. It also covers the reliability check on an edit, approved learning and
 * spelling changes that reach the cloud, and the repairs normalizza makes before publishing. Banco
 * resets the fake backend and preferences before each test, but inside a test the assertions
 * depend on each other in order: entries learned or saved earlier decide the later results.
 */
package com.bririvik.app

import com.bririvik.app.UserDictionary.LearnResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApprendimentoTest : Banco() {

    private val u = UserDictionary
    /**
     * Each expectation copies this empty result and changes one field, so any other non-empty
     * field makes the equality fail.
     */
    private val niente = LearnResult(emptyList(), 0, emptyList(), emptyList())

    private fun voce(termine: String, vararg varianti: String, fonte: String = "auto") =
        UserDictionary.Entry(termine, "", "", 0, varianti.toMutableList(), fonte, false, "2024-01-01T00:00:00+00:00")

    @Test
    fun learnCorrectionsImparaScartaChiedeEPropone() {
        // The Kubernetes entry learned here is the one the load, learnedCorrections and apply
        // checks below expect to find.
        assertEquals(niente.copy(learned = listOf("Kubernetes")),
            u.learnCorrections(app, "ho installato Kubernetis ieri", "ho installato Kubernetes ieri"))
        assertEquals(niente.copy(skippedGrammar = 1), u.learnCorrections(app, "ieri sono andato via", "ieri sei andato via"))
        assertEquals(niente, u.learnCorrections(app, "vado a Milano con 3 amici", "vado a Torino con tre amici"))
        // Undoing the earlier edit is expected to give an empty result, with no new entry.
        assertEquals(niente, u.learnCorrections(app, "ho installato Kubernetes ieri", "ho installato Kubernetis ieri"))
        // With silenzioso set, this change is only proposed in daProporre and is not learned.
        assertEquals(niente.copy(daProporre = listOf("mattina" to "Martina")),
            u.learnCorrections(app, "ho visto mattina ieri", "ho visto Martina ieri", silenzioso = true))

        // Saving "Iphone" as an existing entry makes the casing change a question under
        // silenzioso; without it, the next call learns "iPhone" in its place with no variants.
        u.save(app, u.load(app) + voce("Iphone"))
        assertEquals(niente.copy(daChiedere = listOf("Iphone" to "iPhone")),
            u.learnCorrections(app, "uso Iphone ogni giorno", "uso iPhone ogni giorno", silenzioso = true))
        assertEquals(niente.copy(learned = listOf("iPhone")), u.learnCorrections(app, "uso Iphone ogni giorno", "uso iPhone ogni giorno"))
        assertEquals(listOf("Kubernetes" to listOf("Kubernetis"), "iPhone" to emptyList<String>()),
            u.load(app).map { it.term to it.variants })
        assertEquals(mapOf("Kubernetis" to "Kubernetes"), u.learnedCorrections(app))
        // Matching ignores case but needs whole words, so "Kubernetisx" and "unkubernetis" stay as
        // they are.
        assertEquals("Kubernetes, Kubernetes e Kubernetisx, unkubernetis mattina",
            u.applyLearnedCorrections(app, "kubernetis, KUBERNETIS e Kubernetisx, unkubernetis mattina"))
        u.clearLearnedCorrections(app)
        assertEquals("kubernetis", u.applyLearnedCorrections(app, "kubernetis"))
    }

    @Test
    fun modificheAffidabiliSoloPocheEDaDettatura() {
        assertTrue(u.modificheAffidabili("ho installato Kubernetis ieri", "ho installato Kubernetes ieri").first)
        assertTrue(u.modificheAffidabili("uso iphone ogni giorno", "uso iPhone ogni giorno").first)
        // The second value carries the reason for the verdict.
        assertTrue(u.modificheAffidabili("ciao come stai oggi", "buongiorno a tutti voi").second.startsWith("riscrittura"))
        assertFalse(u.modificheAffidabili("a b c d e f g h i l", "a x c y e z g w i l").first)
        assertFalse(u.modificheAffidabili("ciao come stai", "ciao come stai").first)
        assertFalse(u.modificheAffidabili("ieri sono andato via", "ieri sei andato via").first)
        assertFalse(u.modificheAffidabili("vado a Milano domani", "vado a Torino domani").first)
    }

    @Test
    fun approvataEGrafiaArrivanoAlCloud() {
        accedi()
        assertTrue(u.imparaApprovata(app, "Gitlub", "GitLab"))
        // The same approved pair a second time returns false.
        assertFalse(u.imparaApprovata(app, "Gitlub", "GitLab"))
        CloudSyncManager.syncDictionary(app)
        assertTrue(u.cambiaGrafia(app, "GitLab", "GitLab.com"))
        assertFalse(u.cambiaGrafia(app, "Bitbucket", "BitBucket"))
        assertEquals(mapOf("Gitlub" to "GitLab.com"), u.learnedCorrections(app))
        assertEquals(1, CloudSyncManager.syncDictionary(app))
        // After the rename, the entry keeps the old term as a variant, next to the original
        // misspelling.
        assertEquals(listOf("Gitlub", "GitLab"), u.load(app).single { it.term == "GitLab.com" }.variants)
    }

    @Test
    fun normalizzaRiparaPrimaDiPubblicare() {
        val (voci, riparazioni) = u.normalizza(listOf(voce("il"),
            voce("iPhone", "iphone", "iPhone iPhone", "iPhone nuovo", "di", "x@y.it", " ", "iPhon", "IPHONE", "iPhon"),
            voce("fotgrafia", "fotografia"), voce("fotgrafia", "fotografia", fonte = "manual"),
            voce("Kuber", "Kubernetes"), voce("Kubernetes")))
        // "il" is dropped, the iPhone variants shrink to one "iPhon", and the auto "fotgrafia"
        // entry comes back with term and variant swapped, while the manual one stays as it is.
        assertEquals(listOf("iPhone" to listOf("iPhon"), "fotografia" to listOf("fotgrafia"), "fotgrafia" to listOf("fotografia"),
            "Kuber" to listOf("Kubernetes"), "Kubernetes" to emptyList()), voci.map { it.term to it.variants })
        assertEquals(10, riparazioni.size)
        // An entry that needed no repair keeps its timestamp, while a repaired one gets a later
        // one; ISO strings in the same format compare in time order.
        assertEquals("2024-01-01T00:00:00+00:00", voci[4].updatedAt)
        assertTrue(voci[1].updatedAt > "2024-01-01T00:00:00+00:00")

        accedi()
        u.save(app, listOf(voce("il"), voce("Kotlin")))
        assertEquals(1, CloudSyncManager.syncDictionary(app))
        // Only "Kotlin" reaches the cloud, so normalization drops "il" before publishing.
        assertEquals(listOf("Kotlin"), CloudSync.pullDictionaryFull(CloudSyncManager.ensureSession(app)).first.map { it.term })
    }
}
