/*
 * Drives the account screen end to end against the stub server, signed in with AppTest's default
 * account. Each test opens the Account route, moves to a section, fills fields by their position
 * on screen and taps a labelled control. It then waits until the stub's stored account or AppState
 * shows the effect, such as a changed password, deleted account or return to Auth.
 */
package com.welrorel.app

import android.content.Intent
import com.welrorel.app.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    /**
     * A getter rather than a stored value: it re-reads the stub on every access, so a deleted
     * account reads as null.
     */
    private val lea get() = stub.accounts.firstOrNull { it.pseudo == "lea" }

    private fun section(name: String) {
        open(Route.Account)
        tap(name)
    }

    @Test fun siteSettingsAndDyslexicFont() {
        open(Route.Account)
        // One toggle sets both the site-wide flag and the reader font.
        tap("OpenDyslexic partout")
        assertTrue(state.siteDyslexic)
        assertEquals("dys", state.readFont)
        typeInto(0, "Léa M.")
        tap("Enregistrer")
        // Waits for the server copy first, then for the greeting that shows the new name.
        waitUntil { lea!!.displayName == "Léa M." }
        waitFor(", Léa M.")
    }

    @Test fun passwordChangeNeedsTheConfirmationThenSignsOut() {
        section("Gestion")
        // Fields 3 and 4 are the new password and its confirmation; current password, field 2,
        // stays empty on this first try. The mismatch must show an error before anything is sent.
        typeInto(3, "nouveau-secret")
        typeInto(4, "autre")
        tap("Changer le mot de passe")
        waitFor("confirmation differente")
        // The second try fills the current password and a matching confirmation. Success is both
        // the stored password changing and the app returning to Auth.
        typeInto(2, "motdepasse")
        typeInto(4, "nouveau-secret")
        tap("Changer le mot de passe")
        waitUntil { lea!!.password == "nouveau-secret" && state.current == Route.Auth }
    }

    @Test fun emailChangeSignsOut() {
        section("Gestion")
        // Field 0 is the new address, field 1 the current password.
        typeInto(0, "lea@example.net")
        typeInto(1, "motdepasse")
        tap("Changer l’e-mail")
        waitUntil { lea!!.email == "lea@example.net" && state.current == Route.Auth }
    }

    @Test fun exportIsDownloadedAndShared() {
        section("Données")
        tap("JSON")
        // The share chooser starts asynchronously, so the test waits for it before reading it.
        waitUntil { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", send.type)
        // The export is written to the cache under export/ with the account's pseudo as file name,
        // and it must include a book title from the stub data.
        val file = rule.activity.cacheDir.resolve("export/lea.json")
        assertTrue(file.readText().contains("La Forêt d'ombre"))
    }

    @Test fun logoutReturnsToAuth() {
        section("Gestion")
        tap("Se déconnecter")
        waitUntil { state.current == Route.Auth && state.user == null }
        assertFalse(state.hasSession())
    }

    @Test fun deleteNeedsTheCopyAndTheWord() {
        section("Gestion")
        // The typed word alone must not delete the account; deletion needs the copy checkbox as
        // well.
        typeInto(5, "supprimer")
        tap("Supprimer mon compte")
        // tap already waits for idle, so a delete would have happened by now.
        assertTrue(lea != null)
        tap("J’ai téléchargé une copie de mes livres")
        tap("Supprimer mon compte")
        waitUntil { lea == null }
        waitUntil { state.current == Route.Auth }
        assertNull(state.user)
    }
}
