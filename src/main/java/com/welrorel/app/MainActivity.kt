/*
 * Hosts the Compose root over the shared app state and keeps the window in immersive full screen.
 * It reapplies hidden bars on create, resume and focus regain, because the bars can reappear after
 * a swipe or when another window takes focus. Back presses go to the app state first, and the
 * default behaviour runs only when the state reports nothing to go back to. While a reader
 * callback is set, it takes over the volume keys.
 */
package com.welrorel.app

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.welrorel.app.ui.AppRoot

class MainActivity : ComponentActivity() {
    /** Intercepte les touches Volume-bas/haut tant qu'il est défini. */
    var readerVolume: ((Boolean) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the Compose layout must handle insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Plein écran immersif : les barres système n'apparaissent que sur balayage.
        hideSystemBars()
        val app = application as WelrorelApp
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!app.state.back()) {
                    // Disabling this callback before re-dispatching stops the dispatcher from
                    // calling it again, so default back handling runs. It is then re-enabled for
                    // later presses.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
        setContent { AppRoot(app.state) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back after a dialog or after the bars were swiped into view, and the bars
        // may be visible at that point.
        if (hasFocus) hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Garantit l'immersif même sur les vieux systèmes.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isVolume = event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
        val handler = readerVolume
        // Without window focus, for example while a dialog is open, the keys fall through to
        // normal volume handling.
        val active = isVolume && handler != null && hasWindowFocus()
        if (active) {
            // Seul l'appui déclenche, pas le relâchement.
            if (event.action == KeyEvent.ACTION_DOWN) {
                handler(event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            }
            return true // on consomme : le volume du téléphone ne change pas
        }
        return super.dispatchKeyEvent(event)
    }
}
