/*
 * Tests social features: following, blocking and reporting a profile, liking a communiqué, the
 * profile tabs, marking notifications read, sending feedback, and searching for books and people.
 * Results are checked on the stub's accounts, notes, reports, communiqués and feedback. On the
 * acting side, the checks look at lea's account.
 */
package com.welrorel.app

import com.welrorel.app.ui.Route
import com.welrorel.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTest() {
    private val lea get() = stub.accounts.first { it.pseudo == "lea" }
    private val tom get() = stub.accounts.first { it.pseudo == "tom" }

    @Test fun followBlockAndReport() {
        open(Route.Profile("tom"))
        waitFor("Nuit rouge")
        press("Suivre")
        // Tom's follower count goes 0, then 1, then 0, and following also leaves a follow note for
        // tom.
        waitFor("1 abonnés")
        assertTrue(tom.id in lea.following)
        assertTrue(stub.notes.any { it.userId == tom.id && it.kind == "follow" })
        press("Ne plus suivre")
        waitFor("0 abonnés")
        assertFalse(tom.id in lea.following)
        press("Bloquer")
        waitUntil { tom.id in lea.blocked }
        press("Signaler")
        tap("Propos haineux")
        waitFor("Signalement envoyé.")
        assertTrue(stub.reports.any { it.optString("kind") == "profile" && it.optString("target") == "tom" })
    }

    @Test fun communiqueLikeReviewsAndLibrary() {
        // single() below relies on this being the only communiqué in the stub.
        stub.communiques += StubServer.Communique(900, tom.id, "Nuit rouge est finie !")
        open(Route.Profile("tom"))
        waitFor("Nuit rouge est finie !")
        // The like button is labelled with its count, which is 0 before the tap.
        tap("0")
        waitUntil { lea.id in stub.communiques.single().likes }
        open(Route.Profile("lea"))
        tap("Avis")
        waitFor("Haletant du début à la fin.")
        tap("Bibliothèque")
        waitFor("Aucun livre pour l’instant.")
    }
}

class NotificationsTest : AppTest() {
    @Test fun markAllReadAndOpenTheLink() {
        open(Route.Notifications)
        waitFor("Tom vous suit.")
        tap("Tout marquer comme lu")
        waitUntil { stub.notes.all { it.read } }
        // Marking all as read also sets the app's unread counter to zero.
        assertEquals(0, state.unread)
        tap("Tom vous suit.")
        waitUntil { state.current == Route.Profile("tom") }
    }
}

class ContactTest : AppTest() {
    @Test fun ideaIsSent() {
        open(Route.Contact)
        tap("Une idée")
        type("Votre message", "Un mode nuit pour le lecteur, s’il vous plaît.")
        tap("Envoyer")
        waitFor("Message envoyé. Merci.")
        assertTrue(stub.feedback.any { it.optString("kind") == "idea" && it.optString("body").startsWith("Un mode nuit") })
    }
}

class SearchTest : AppTest() {
    @Test fun booksAndPeopleAreFound() {
        open(Route.Annonces)
        waitFor("Le site ouvre ses portes.")
        press("Rechercher")
        // A two-letter query is enough to list people.
        typeInto(0, "to")
        waitFor("Personnes")
        waitFor("Tom Petit")
        typeInto(0, "ombre")
        waitFor("Livres")
        waitFor("La Cité d'ombre")
    }
}
