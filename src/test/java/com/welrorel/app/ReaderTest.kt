/*
 * Tests the chapter reader, which renders text in a WebView and receives calls through a
 * JavaScript interface named BmJs. The helpers find the WebView in the view tree, read the HTML
 * last loaded into it, and fetch the bridge object. This lets tests check the page markup and call
 * progress as the page script would. They also watch what reaches the stub: reads, progress keyed
 * by user and book, and a retry after a failed save.
 */
package com.welrorel.app

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.read.BmJs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReaderTest : AppTest() {
    /**
     * Depth-first search of the view tree that returns the first WebView, or null while the reader
     * has not built one yet.
     */
    private fun web(view: View = rule.activity.window.decorView): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { web(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Waits for the WebView, then returns the HTML of its last loadDataWithBaseURL call. A
     * settings change therefore shows up as a newly loaded page.
     */
    private fun page(): String {
        waitUntil { web() != null }
        return shadowOf(web()).lastLoadDataWithBaseURL.data
    }

    private fun bridge() = shadowOf(web()).getJavascriptInterface("BmJs") as BmJs

    private fun readerOn(ch: Int) {
        open(Route.Read("nuit-rouge", ch))
        waitFor("Partie lue")
    }

    @Test fun chapterShowsInTheWebViewAndFinishedPartIsSaved() {
        readerOn(2)
        assertTrue(page().contains("Paragraphe 1 du chapitre 2 de « Nuit rouge »"))
        tap("Partie lue")
        waitUntil { stub.reads.any { it.optInt("ch") == 2 && it.optInt("full") == 1 } }
        // Progress is stored under user id and slug, here 1:nuit-rouge.
        assertEquals(2, stub.progress["1:nuit-rouge"]!!.optInt("ch"))
    }

    @Test fun pageProgressIsSavedThroughTheBridge() {
        readerOn(1)
        // Calls the bridge as the page script would: 0.9 through the chapter, at paragraph 4, with
        // a final true. Afterwards chapterPct reports 1 rather than 0.9.
        rule.runOnUiThread { bridge().progress(0.9f, 4, true) }
        waitUntil { stub.progress["1:nuit-rouge"] != null }
        assertEquals(4, state.lastPara("nuit-rouge", 1))
        assertEquals(1f, state.chapterPct("nuit-rouge", 1, null))
    }

    @Test fun failedSaveIsQueuedAndSentWhenBackOnline() {
        readerOn(1)
        val base = System.getProperty("welrorel.api.base")
        // Swaps the API base for an address with no server so the save fails; the original is
        // restored before Réessayer.
        System.setProperty("welrorel.api.base", "https://localhost:1/api/")
        tap("Partie lue")
        waitUntil { state.netMessage != null }
        assertTrue(stub.reads.isEmpty())
        System.setProperty("welrorel.api.base", base)
        tap("Réessayer")
        waitUntil { stub.reads.size == 1 && stub.progress["1:nuit-rouge"] != null }
    }

    @Test fun settingsChangeThePage() {
        readerOn(1)
        tap("Police")
        // Police switches to a sans-serif font and Marges to 36px padding, both read from the
        // reloaded HTML.
        waitUntil { page().contains("font-family:sans-serif") }
        tap("Marges")
        waitUntil { page().contains("padding:0 36px") }
        tap("Papier")
        assertEquals("sans", state.readFont)
        assertEquals("wide", state.readMargin)
        assertTrue(state.readPaper.isNotBlank())
    }

    @Test fun volumeKeysAndButtonsTurnChapters() {
        readerOn(1)
        // Volume-down moves to the next chapter.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        waitUntil { state.current == Route.Read("nuit-rouge", 2) }
        tap("Précédent")
        waitUntil { state.current == Route.Read("nuit-rouge", 1) }
        tap("Commentaires")
        waitUntil { state.current == Route.Talk("nuit-rouge", 1) }
    }
}
