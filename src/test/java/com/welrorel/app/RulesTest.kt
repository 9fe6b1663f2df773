/*
 * Groups app-wide rules. NavigationTest checks that dock tabs replace the back stack and that back
 * first closes the side menu, then pops, then finishes the activity. It also checks the menu's
 * theme switch and links. RulesTest checks the offline shelf limits, how queued reads are merged
 * and flushed, the two-genre limit in the editor, and the plain messages for network and server
 * failures. It also checks that the session cookie persists in shared preferences until an expired
 * cookie or a clear removes it.
 */
package com.welrorel.app

import com.welrorel.app.data.ApiException
import com.welrorel.app.data.CookieStore
import com.welrorel.app.data.MSG_OFFLINE
import com.welrorel.app.data.MSG_OURS
import com.welrorel.app.data.MSG_SSL
import com.welrorel.app.data.MSG_TIMEOUT
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.data.isTransportFailure
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import com.welrorel.app.data.PendingRead
import com.welrorel.app.ui.Route
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationTest : AppTest() {
    @Test fun dockTabsDoNotStackAndBackClosesTheMenuFirst() {
        open(Route.Book("nuit-rouge"))
        press("Catalogue")
        // Pressing a dock tab from a book leaves Catalog alone on the stack instead of stacking it
        // over the book.
        waitUntil { state.stack.toList() == listOf(Route.Catalog) }
        open(Route.Book("nuit-rouge"))
        press("Menu")
        waitFor("Mon profil")
        assertTrue(state.menuOpen)
        // The first back only closes the menu; the page underneath is still the book.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { !state.menuOpen }
        assertEquals(Route.Book("nuit-rouge"), state.current)
        // The stack is Catalog, Book: the second back pops to Catalog, and the third has nowhere
        // left to go and finishes the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { state.current == Route.Catalog }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { rule.activity.isFinishing }
    }

    @Test fun sideMenuThemeAndLinks() {
        press("Menu")
        press("Clair")
        waitUntil { state.theme.name == "Light" }
        tap("Annonces")
        waitFor("Le site ouvre ses portes.")
        press("Menu")
        tap("Mon profil")
        waitUntil { state.current == Route.Profile("lea") }
    }
}

class RulesTest : AppTest() {
    @Test fun offlineShelfHoldsThreeBooksForThirtyDays() {
        // Fills the offline shelf with three kept books, so a fourth is refused.
        runBlocking { listOf("la-foret-d-ombre", "la-cite-d-ombre", "nuit-rouge").forEach { state.keepBook(it) } }
        open(Route.Book("lettres-a-mars"))
        press("Garder hors ligne")
        tap("Garder")
        // Waits for the download attempt to end before checking that it was refused.
        waitUntil { !has("Téléchargement…") }
        assertFalse(state.isKept("lettres-a-mars"))
        val pack = rule.activity.filesDir.resolve("offline/nuit-rouge/pack.json")
        // Moves nuit-rouge's savedAt back 31 days (31 × 86,400,000 ms), past thirty days. Keeping
        // another book then drops the expired one and leaves room.
        pack.writeText(JSONObject(pack.readText()).put("savedAt", System.currentTimeMillis() - 31L * 86_400_000).toString())
        runBlocking { state.keepBook("lettres-a-mars") }
        assertTrue(state.isKept("lettres-a-mars"))
        assertFalse(state.isKept("nuit-rouge"))
    }

    @Test fun pendingReadsKeepTheNewestPerChapter() {
        // Two entries for chapter 1 and one for chapter 2. The flush sends one read per chapter,
        // with the later chapter-1 entry (30 words) replacing the earlier one (10), so the words
        // sent are 30, then 20.
        state.queueRead(PendingRead("nuit-rouge", 1, 0.3f, 2, null, 10, false, 1))
        state.queueRead(PendingRead("nuit-rouge", 1, 0.9f, 5, null, 30, true, 2))
        state.queueRead(PendingRead("nuit-rouge", 2, 0.5f, 1, null, 20, false, 3))
        runBlocking { state.flushPendingReads() }
        assertEquals(listOf(30, 20), stub.reads.map { it.optInt("words") })
        // A second flush sends nothing, because the queue is emptied once sent.
        runBlocking { state.flushPendingReads() }
        assertEquals(2, stub.reads.size)
    }

    @Test fun editorGenreChipsKeepTheLastTwo() {
        open(Route.Editor("la-cite-d-ombre"))
        waitFor("Enregistrer la fiche")
        // After these two taps, exactly Romance and Policier are saved, in tap order.
        tap("Romance")
        tap("Policier")
        tap("Enregistrer la fiche")
        waitUntil { stub.novels.first { it.slug == "la-cite-d-ombre" }.genres == listOf("Romance", "Policier") }
        // Tapping Policier again deselects it and leaves Romance alone.
        tap("Policier")
        tap("Enregistrer la fiche")
        waitUntil { stub.novels.first { it.slug == "la-cite-d-ombre" }.genres == listOf("Romance") }
    }

    @Test fun networkAndServerErrorsSpeakPlainly() {
        // The ConnectException is wrapped in an IOException, so the mapping has to look through
        // the cause.
        assertEquals(MSG_OFFLINE, friendlyAny(IOException("wrap", ConnectException("Connection refused"))))
        assertEquals(MSG_TIMEOUT, friendlyAny(SocketTimeoutException("read timed out")))
        assertEquals(MSG_SSL, friendlyAny(SSLHandshakeException("bad certificate")))
        // A 503 maps to the generic server message, while the 404 keeps the server's own text.
        assertEquals(MSG_OURS, friendlyAny(ApiException(503, "Bad gateway")))
        assertEquals("Livre introuvable.", friendlyAny(ApiException(404, "Livre introuvable.")))
        assertTrue(isTransportFailure(IOException("x", UnknownHostException("service.example"))))
        // A cancellation does not count as a transport failure.
        assertFalse(isTransportFailure(CancellationException("left the screen")))
    }

    @Test fun sessionCookieOutlivesTheApp() {
        val prefs = rule.activity.getSharedPreferences("welrorel", 0)
        // The test session is already stored in the welrorel preferences. Each CookieStore is
        // built fresh, so it sees only what was persisted.
        assertTrue(CookieStore(prefs).hasSession())
        val url = System.getProperty("welrorel.api.base")!!.toHttpUrl()
        // An empty wsid with Max-Age=0 is an expiry, and saving it removes the session.
        CookieStore(prefs).saveFromResponse(url, listOf(Cookie.parse(url, "wsid=; Path=/; Max-Age=0")!!))
        assertFalse(CookieStore(prefs).hasSession())
        // Also checks that state.cookies.clear() leaves no session in the preferences.
        state.cookies.clear()
        assertFalse(CookieStore(prefs).hasSession())
    }
}
