/*
 * Base for the Robolectric UI tests: it launches MainActivity on a tall 400×2600 dp screen against
 * a fresh StubServer. The rules run in a fixed order. Online comes first, then the server rule
 * starts the stub and signs in before the compose rule launches the activity, so the app starts
 * signed in. Helpers find nodes by text, content description or text-field position, and waitUntil
 * polls for up to 8 s.
 */
package com.welrorel.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.welrorel.app.data.AppState
import com.welrorel.app.ui.Route
import com.welrorel.stub.Online
import com.welrorel.stub.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The app as it starts, against a fresh replacement server, signed in as [account] when it is set. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w400dp-h2600dp")
abstract class AppTest {
    /**
     * Trust is set up once per class, before any instance or server exists.
     */
    companion object {
        @BeforeClass @JvmStatic fun trust() = StubServer.trust()
    }

    /**
     * Subclasses return null to start signed out; the sign-in always uses "motdepasse".
     */
    open val account: String? = "lea@example.org"
    /**
     * Each test instance gets its own stub, started and stopped by the server rule.
     */
    val stub = StubServer()

    @get:Rule(order = 0) val online = Online()

    /**
     * Order 1 puts the sign-in and beforeStart after Online and before the activity is created by
     * rule, order 2.
     */
    @get:Rule(order = 1) val server = object : ExternalResource() {
        override fun before() {
            stub.start()
            account?.let { runBlocking { state.api.login(it, "motdepasse") } }
            beforeStart()
        }
        override fun after() = stub.stop()
    }

    /** Runs once the server is up and [account] signed in, before the app starts. */
    open fun beforeStart() {}

    /**
     * The test dispatcher given to createAndroidComposeRule drives the test's coroutines.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Leaves no text field focused: a blinking cursor left behind keeps the next test from idling. */
    @After fun leaveFields() {
        // Also resets the navigation stack to Home alone.
        rule.runOnUiThread { rule.activity.currentFocus?.clearFocus(); state.stack.clear(); state.stack.add(Route.Home) }
        rule.waitForIdle()
    }

    /**
     * A getter, so each read goes through the application's current state.
     */
    val state: AppState get() = ApplicationProvider.getApplicationContext<WelrorelApp>().state

    /**
     * Substring match on any node, tappable or not.
     */
    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = waitUntil { has(text) }

    /** Lets the app run (main looper, frames, server threads) until [check] holds. */
    fun waitUntil(check: () -> Boolean) {
        // Each pass idles the app, then waits up to 100 ms for check. A timeout or an exception
        // from check only counts as "not yet". After 8 s the semantics tree is printed and the
        // test fails.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            rule.waitForIdle()
            if (runCatching { rule.waitUntil(100) { check() } }.isSuccess) return
            if (System.currentTimeMillis() > end) {
                println(rule.onRoot().printToString())
                throw AssertionError("condition not met in 8 s")
            }
        }
    }

    /** The first node showing [text], tappable and exact ones first. */
    fun node(text: String): SemanticsNodeInteraction {
        waitFor(text)
        // Preference order is exact and tappable, then exact, then substring and tappable. The
        // fallback is the first substring match. For example, "JSON" picks a tappable "JSON" over
        // a longer label containing it.
        return listOf(hasText(text) and hasClickAction(), hasText(text), hasText(text, substring = true) and hasClickAction())
            .map { rule.onAllNodes(it) }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
            ?: rule.onAllNodesWithText(text, substring = true)[0]
    }

    fun tap(text: String) {
        node(text).performClick()
        rule.waitForIdle()
    }

    fun press(description: String) {
        // Waits for the icon by content description, then taps the first match.
        waitUntil { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description)[0].performClick()
        rule.waitForIdle()
    }

    fun type(label: String, value: String) {
        // Finds the first text field whose text contains label, substring included, and replaces
        // its whole content.
        waitUntil { rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(value)
    }

    /** Types into the [index]th text field on screen, for fields that show a placeholder only. */
    fun typeInto(index: Int, value: String) {
        // index counts text fields in semantics order, so adding a field above shifts every later
        // index.
        waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
    }

    /**
     * Navigation runs on the UI thread, then the test waits for the new screen to settle.
     */
    fun open(route: Route) { rule.runOnUiThread { state.go(route) }; rule.waitForIdle() }
}
