/*
 * Tests a chapter's comment thread and the review feed. Comments, replies, votes, likes and the
 * chapter like are checked on the stub's comment records. The feed test seeds 25 extra reviews so
 * that a further page has to load when the list is scrolled.
 */
package com.welrorel.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToIndex
import com.welrorel.app.ui.Route
import com.welrorel.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TalkTest : AppTest() {
    /**
     * The thread's opening comment, looked up again on each access so votes and likes are read as
     * they are now.
     */
    private val first get() = stub.comments.first { it.body == "Quelle ouverture !" }

    @Test fun commentAndReplyArePosted() {
        open(Route.Talk("la-foret-d-ombre", 1))
        waitFor("Quelle ouverture !")
        type("Votre commentaire", "Je relis ce passage chaque soir.")
        tap("Publier")
        waitFor("Je relis ce passage chaque soir.")
        // Shown once: in the thread, and no longer in the emptied field.
        assertEquals(1, rule.onAllNodesWithText("Je relis ce passage chaque soir.").fetchSemanticsNodes().size)
        tap("répondre")
        type("Réponse", "Merci Tom !")
        tap("Répondre")
        waitFor("Merci Tom !")
        // The reply is linked to the first comment through parentId.
        assertEquals(first.id, stub.comments.single { it.body == "Merci Tom !" }.parentId)
    }

    @Test fun votesLikesAndChapterLike() {
        open(Route.Talk("la-foret-d-ombre", 1))
        tap("pour")
        // Voting pour stores the value 1 under key 1 in the comment's votes.
        waitUntil { first.votes[1] == 1 }
        tap("j’aime 0")
        waitFor("j’aime · 1")
        tap("Aimer cette partie (0)")
        waitFor("J’aime cette partie (1)")
        assertTrue(1 in first.likes)
        tap("Retour à la lecture")
        waitUntil { state.current == Route.Read("la-foret-d-ombre", 1) }
    }
}

class AvisTest : AppTest() {
    @Test fun feedShowsReviewsAndLoadsTheNextPage() {
        // 25 seeded reviews come first in the feed, so the stub's own review appears only after
        // the next page loads.
        repeat(25) { stub.reviews += StubServer.Review(1000 + it, "lettres-a-mars", 3, "Avis numéro $it sur une lecture qui m’a marqué longtemps.") }
        open(Route.Avis)
        waitFor("Avis numéro 24")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        // Scrolling to index 26 succeeds only once the list holds more items than the first page,
        // that is, after the next page arrives.
        waitUntil { rule.onNode(hasScrollToIndexAction()).runCatching { performScrollToIndex(26) }.isSuccess }
        waitFor("Haletant du début à la fin.")
    }
}
