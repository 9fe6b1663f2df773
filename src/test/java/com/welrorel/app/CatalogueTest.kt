/*
 * Checks the home shelves and the catalogue filters built from the stub's novels: genre chips, the
 * fanfiction chip and the warning switch. Each filter is judged by which titles appear or vanish.
 */
package com.welrorel.app

import com.welrorel.app.ui.Route
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogueTest : AppTest() {
    @Test fun homeShowsTheServerShelves() {
        waitFor("À la une")
        assertTrue(has("Bientôt") && has("Coups de cœur de Welrorel"))
        tap("Nuit rouge")
        waitFor("Parties")
        assertTrue(state.current == Route.Book("nuit-rouge"))
    }

    @Test fun genreChipAndWarningSwitchFilterTheCatalogue() {
        open(Route.Catalog)
        waitFor("Lettres à Mars")
        tap("Policier")
        // Policier hides Lettres à Mars but keeps Nuit rouge.
        waitUntil { !has("Lettres à Mars") }
        assertTrue(has("Nuit rouge"))
        // Tous clears the genre first, so only the warning switch can be what hides Nuit rouge.
        tap("Tous")
        tap("Masquer les textes avec avertissement")
        waitUntil { !has("Nuit rouge") }
        assertTrue(has("Lettres à Mars") && state.hideWarned)
    }

    @Test fun fanfictionChipMatchesFlaggedBooks() {
        // Only the fanfic flag set here makes Lettres à Mars match the chip.
        stub.novels.first { it.slug == "lettres-a-mars" }.fanfic = true
        open(Route.Catalog)
        waitFor("Lettres à Mars")
        tap("Fanfiction")
        waitUntil { !has("Nuit rouge") }
        assertTrue(has("Lettres à Mars"))
        assertFalse(has("La Forêt d'ombre"))
    }
}
