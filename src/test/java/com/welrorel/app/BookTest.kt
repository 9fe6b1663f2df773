/*
 * Exercises the actions on a book page against the stub server: shelves, reports, offline copies,
 * the adult-age prompt, reviews, and links to the series and the author. Taps are followed by a
 * wait for on-screen text or by polling stub and state. Several tests check both the server side
 * (an account's shelves, stored reports or reviews) and the app's local state.
 */
package com.welrorel.app

import com.welrorel.app.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BookTest : AppTest() {
    /**
     * Re-read on every access, so each poll inside waitUntil sees the account's current shelves.
     */
    private val lea get() = stub.accounts.first { it.pseudo == "lea" }

    @Test fun favouriteAndLaterGoToTheServerShelves() {
        open(Route.Book("nuit-rouge"))
        press("Coup de cœur")
        press("À lire plus tard")
        // Both shelves are polled in one condition, so the wait ends only when both updates have
        // reached the server.
        waitUntil { lea.shelves["favorites"].orEmpty().contains("nuit-rouge") && lea.shelves["later"].orEmpty().contains("nuit-rouge") }
        assertTrue("nuit-rouge" in state.favorites)
        press("Retirer le cœur")
        waitUntil { !lea.shelves["favorites"].orEmpty().contains("nuit-rouge") }
    }

    @Test fun reportSendsTheReason() {
        open(Route.Book("nuit-rouge"))
        press("Signaler")
        tap("Plagiat")
        waitFor("Signalement envoyé.")
        assertTrue(stub.reports.any { it.optString("target") == "nuit-rouge" && it.optString("reason") == "plagiat" })
    }

    @Test fun keepOfflineThenRemove() {
        open(Route.Book("nuit-rouge"))
        press("Garder hors ligne")
        tap("Garder")
        waitFor("C’est fait.")
        assertTrue(state.isKept("nuit-rouge"))
        press("Retirer hors ligne")
        tap("Retirer")
        waitFor("Retiré de l’appareil.")
        assertFalse(state.isKept("nuit-rouge"))
    }

    @Test fun chaptersOpenTheReaderAndAdultBooksAskForAge() {
        // Marking the book adult in the stub before opening it makes Lire show the age prompt
        // instead of the reader.
        stub.novels.first { it.slug == "nuit-rouge" }.warnings = listOf("adult")
        open(Route.Book("nuit-rouge"))
        tap("Lire")
        waitFor("Confirmez avoir 18 ans.")
        // Still on the book page: the reader does not open until the age is confirmed.
        assertEquals(Route.Book("nuit-rouge"), state.current)
        tap("J’ai 18 ans")
        // After confirmation, chapter 1 opens and adultOk is set.
        waitUntil { state.current == Route.Read("nuit-rouge", 1) }
        assertTrue(state.adultOk)
    }

    @Test fun reviewIsCreatedEditedAndDeleted() {
        open(Route.Book("lettres-a-mars"))
        waitFor("Pas encore d’avis sur ce livre.")
        tap("Publier")
        // Publishing with no text yet shows this message, and no review is stored.
        waitFor("Avis trop court")
        val body = "Une correspondance touchante, pleine de poussière rouge et d’espoir."
        typeInto(0, body)
        tap("Publier")
        waitUntil { stub.reviews.any { it.slug == "lettres-a-mars" && it.body == body } }
        tap("Modifier")
        typeInto(0, "$body Relu.")
        tap("Enregistrer")
        waitFor("(modifié)")
        assertTrue(stub.reviews.single { it.slug == "lettres-a-mars" }.body.endsWith("Relu."))
        tap("Supprimer")
        waitUntil { stub.reviews.none { it.slug == "lettres-a-mars" } }
    }

    @Test fun seriesAndAuthorLinks() {
        open(Route.Book("la-foret-d-ombre"))
        tap("Tome 2 · La Cité d'ombre")
        waitUntil { state.current == Route.Book("la-cite-d-ombre") }
        tap("Page de la saga")
        waitUntil { state.current is Route.Series }
        waitFor("La Forêt d'ombre")
        // The stack here is book 1, book 2, series, so two backs return to the first book, whose
        // author link is tapped next.
        rule.runOnUiThread { state.back(); state.back() }
        tap("Léa Martin")
        waitUntil { state.current == Route.Profile("lea") }
    }

    /**
     * An unknown series is opened first to check that its error message does not linger once a
     * valid series loads.
     */
    @Test fun aMissingSeriesLeavesNoErrorOnTheNext() {
        open(Route.Series("nulle-part"))
        waitFor("Série introuvable.")
        open(Route.Series("les-ombres"))
        waitFor("La Cité d'ombre")
        assertFalse(has("Série introuvable."))
    }
}
