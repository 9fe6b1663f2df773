/*
 * Takes one library entry through its whole life in a single test. It searches for a work,
 * resolves it on the server, adds it with a rating, edits it to mark it as a favourite, then
 * deletes it, checking the stub's works and entries lists along the way.
 */
package com.welrorel.app

import com.welrorel.app.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BibliothequeTest : AppTest() {
    @Test fun searchResolveAddUpdateAndDelete() {
        open(Route.Bibliotheque)
        waitFor("Rien pour l’instant.")
        typeInto(0, "ombre")
        tap("Chercher")
        tap("La Forêt d'ombre · Léa Martin")
        waitFor("Lu aujourd’hui")
        assertTrue(stub.works.any { it.optString("source_id") == "la-foret-d-ombre" })
        // Typed with a decimal comma; the label ★ 4.5 that follows shows it is read as 4.5.
        typeInto(1, "4,5")
        tap("Ajouter")
        waitUntil { stub.entries.size == 1 }
        waitFor("★ 4.5")
        tap("★ 4.5")
        waitFor("Enregistrer")
        tap("Coup de cœur")
        tap("Enregistrer")
        waitFor("★ 4.5 · ♥")
        assertEquals(1, stub.entries.size)
        tap("Supprimer")
        waitUntil { stub.entries.isEmpty() }
        waitFor("Rien pour l’instant.")
    }
}
