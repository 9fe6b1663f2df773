/*
 * Tests the support screen with an admin account. It covers handling a reported comment and a
 * feedback message, and searching the books to set the promotion flag and run the draw. It also
 * covers granting staff access and publishing an announcement and the Android download notes. Each
 * action is checked on the stub, as emptied lists, set flags or written notes.
 */
package com.welrorel.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.welrorel.app.ui.Route
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportTest : AppTest() {
    /**
     * Signs in as admin, so the menu offers Support.
     */
    override val account: String? = "admin@example.org"

    @Test fun reportsAndMessagesAreHandled() {
        press("Menu")
        tap("Support")
        waitFor("Quelle ouverture !")
        tap("Retirer")
        // Removing the reported comment asks for confirmation, and it clears both the comment and
        // its report.
        tap("Confirmer")
        waitUntil { stub.comments.isEmpty() && stub.reports.isEmpty() }
        tap("Clore")
        waitUntil { stub.feedback.isEmpty() }
        waitFor("Aucun message en attente.")
    }

    @Test fun rayonsPromotionAndAccess() {
        open(Route.Support)
        type("Chercher un livre", "nuit")
        // The filter is seen to work when a title that does not match disappears.
        waitUntil { !has("Lettres à Mars ·") }
        tap("Réseaux")
        waitUntil { stub.novels.first { it.slug == "nuit-rouge" }.promoOk }
        tap("Tirer au sort")
        waitUntil { stub.appNotes.optString("draw").isNotBlank() }
        type("Pseudo", "tom")
        tap("Donner l’accès")
        waitUntil { stub.accounts.first { it.pseudo == "tom" }.staff }
    }

    @Test fun announcementAndDownloadNotes() {
        open(Route.Support)
        type("Chercher un livre", "aucun")
        // Swipes the scrolling list up so that the announcement form further down is composed and
        // reachable.
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
        waitFor("Publier l’annonce")
        type("Titre", "Nouvelle version")
        type("Texte", "Le lecteur garde vos marges.")
        tap("Publier l’annonce")
        waitUntil { stub.announcements.any { it.optString("title") == "Nouvelle version" } }
        type("Application Android", "Version 13 : lecteur plus rapide.")
        // Several Enregistrer buttons are on screen; the first one saves the download notes.
        rule.onAllNodesWithText("Enregistrer")[0].performClick()
        waitUntil { stub.appNotes.optString("android").startsWith("Version 13") }
        // Also checks that one of these actions left a note for user 1.
        assertTrue(stub.notes.any { it.userId == 1 })
    }
}
