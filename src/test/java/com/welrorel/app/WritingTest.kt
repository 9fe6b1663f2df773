/*
 * Tests publishing a new book and the reading-goal notebook. The publish tests check the form's
 * validation message and that only the last two chosen genres are kept, in order. They also check
 * that a one-letter saga name is refused and that saving creates the novel le-phare. CarnetTest
 * seeds a read and checks the daily goal meter.
 */
package com.welrorel.app

import com.welrorel.app.ui.Route
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PublishTest : AppTest() {
    @Test fun manuscriptIsPublishedWithTheLastTwoGenres() {
        open(Route.Publish)
        tap("Enregistrer")
        waitFor("Il manque le titre, un genre ou la présentation.")
        type("Titre du livre", "Le Phare")
        // Of three genres tapped, Fantasy drops out and Romance and Policier remain in tap order.
        tap("Fantasy"); tap("Romance"); tap("Policier")
        tap("Violence")
        type("Quatrième de couverture", "Une gardienne de phare reçoit des lettres de la mer.")
        tap("Enregistrer")
        waitUntil { state.current == Route.Manuscript("le-phare") }
        val n = stub.novels.single { it.slug == "le-phare" }
        assertEquals(listOf("Romance", "Policier"), n.genres)
        assertEquals(listOf("violence"), n.warnings)
    }

    @Test fun theSecondGenreStaysWhenTheFirstIsDropped() {
        open(Route.Publish)
        type("Titre du livre", "Le Phare")
        // The second tap on Fantasy deselects it, so Romance stays as the only genre.
        tap("Fantasy"); tap("Romance"); tap("Fantasy")
        type("Quatrième de couverture", "Une gardienne de phare reçoit des lettres de la mer.")
        tap("Enregistrer")
        waitUntil { stub.novels.any { it.slug == "le-phare" } }
        assertEquals(listOf("Romance"), stub.novels.single { it.slug == "le-phare" }.genres)
    }

    @Test fun sagaNeedsAName() {
        open(Route.Publish)
        type("Titre du livre", "Le Phare")
        tap("Fantasy")
        type("Quatrième de couverture", "Une gardienne de phare reçoit des lettres de la mer.")
        tap("C’est une suite")
        type("Titre de la saga", "L")
        tap("Enregistrer")
        waitFor("Nom de saga trop court.")
        type("Titre de la saga", "Les Phares")
        tap("Enregistrer")
        waitUntil { stub.novels.any { it.seriesTitle == "Les Phares" } }
    }
}

class CarnetTest : AppTest() {
    @Test fun goalsAreSavedAndMetersShowWhatIsLeft() {
        stub.reads += JSONObject().put("user", 1).put("id", "nuit-rouge").put("ch", 1).put("words", 40).put("full", 0)
            .put("at", com.welrorel.stub.StubServer.now())
        open(Route.Carnet)
        waitFor("40 mots · 1 parties")
        typeInto(0, "100")
        tap("Enregistrer")
        // With a goal of 100, 100 − 40 = 60 words are left.
        waitFor("40 mots · 1 parties · reste 60")
        assertEquals(100, stub.accounts.first { it.pseudo == "lea" }.goals.optInt("read_day"))
    }
}
