/*
 * Starts the app here: Robolectric (the Android host) launches MainActivity against the replacement
 * server (StubServer), runs the steps given in -Dwelrorel.steps and saves a screenshot after each
 * one in -Dwelrorel.shots (default target/screenshots). Run by `mvn -q test -Dtest=StartApp`.
 * Steps, comma-separated: login:<e-mail>:<password>, open:<Route>[:<arg>…] (e.g. open:Catalog,
 * open:Book:nuit-rouge, open:Read:nuit-rouge:1, open:Editor:<slug>; missing trailing arguments are
 * null), click:<text> (scrolled into view first), type:<field label>:<text>, back. A step that
 * fails stops the run and is named.
 */
package com.welrorel.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welrorel.app.MainActivity
import com.welrorel.app.WelrorelApp
import com.welrorel.app.ui.Route
import java.io.File
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    companion object {
        lateinit var stub: StubServer

        @BeforeClass @JvmStatic fun up() { StubServer.trust(); stub = StubServer().start() }

        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    @get:Rule(order = 0) val online = Online()

    /** Unconfined, so that the scroll which performScrollTo() starts runs before it looks again. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(UnconfinedTestDispatcher())

    private val shots = File(System.getProperty("welrorel.shots") ?: "target/screenshots").apply { mkdirs() }

    /** Lets the app run for about three seconds: main looper, frames and server calls. */
    private fun settle() = repeat(30) { rule.waitForIdle(); runCatching { rule.waitUntil(100) { false } } }

    private fun shot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File(shots, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + File(shots, "$name.png").path)
    }

    private fun first(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).apply {
        check(fetchSemanticsNodes().isNotEmpty()) { "no node matches ${matcher.description}" }
    }[0]

    private fun route(name: String, args: List<String>): Route {
        val type = Class.forName("com.welrorel.app.ui.Route\$$name")
        type.fields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) as Route }
        val make = type.constructors.filter { !it.isSynthetic && it.parameterCount >= args.size }.minBy { it.parameterCount }
        return make.newInstance(*make.parameterTypes.mapIndexed { i, t ->
            val a = args.getOrNull(i)
            if (a != null && (t == Int::class.javaPrimitiveType || t == Integer::class.java)) a.toInt() else a
        }.toTypedArray()) as Route
    }

    @Test
    fun start() {
        settle()
        shot("00-start")
        val steps = (System.getProperty("welrorel.steps") ?: "login:lea@example.org:motdepasse").split(",").filter { it.isNotBlank() }
        val state = (rule.activity.application as WelrorelApp).state
        steps.forEachIndexed { i, step ->
            val parts = step.trim().split(":")
            try {
                when (parts[0]) {
                    "login" -> {
                        val fields = rule.onAllNodes(hasSetTextAction())
                        fields[0].performTextInput(parts[1])
                        fields[1].performTextInput(parts[2])
                        rule.onNode(hasText("Connexion")).performClick()
                    }
                    "open" -> rule.runOnUiThread { state.go(route(parts[1], parts.drop(2))) }
                    "click" -> {
                        val text = hasText(parts[1], substring = true)
                        // A lazy list composes only the rows that show, so one first scrolls to a row
                        // not there yet.
                        if (rule.onAllNodes(text).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction()).run {
                            fetchSemanticsNodes().indices.any { runCatching { get(it).performScrollToNode(text) }.isSuccess }
                        }
                        first(text).apply {
                            if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
                        }.performClick()
                    }
                    "type" -> first(hasSetTextAction() and hasText(parts[1], substring = true))
                        .performTextReplacement(parts.drop(2).joinToString(":"))
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    else -> error("unknown step")
                }
            } catch (e: Throwable) { throw AssertionError("step ${i + 1} \"$step\" failed: ${e.message}", e) }
            settle()
            shot("%02d-%s".format(i + 1, parts.take(2).joinToString("-").replace(Regex("[^A-Za-z0-9-]"), "_")))
        }
    }
}
