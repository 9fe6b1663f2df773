package com.welrorel.app.ui.read

import android.webkit.JavascriptInterface
import android.webkit.WebView

// Pont JS → natif (onUi à chaque appel ; onSave seulement si save est demandé).
class BmJs(
    private val view: WebView,
    private val onUi: (pct: Float, para: Int) -> Unit,
    private val onSave: (pct: Float, completed: Boolean, para: Int) -> Unit,
    private val onEdge: (dir: Int) -> Unit,
) {
    @JavascriptInterface
    fun progress(pct: Float, para: Int, save: Boolean) {
        // JavaScript calls arrive on a WebView background thread, so posting keeps every callback
        // on the UI thread.
        view.post {
            // Clamped so callbacks never see a value outside 0 to 1.
            val p = pct.coerceIn(0f, 1f)
            onUi(p, para)
            // Considéré comme terminé à partir de 82 %.
            if (save) onSave(p, p >= 0.82f, para)
        }
    }

    /**
     * Only forwards dir; its values are whatever the page script sends.
     */
    @JavascriptInterface
    fun edge(dir: Int) { view.post { onEdge(dir) } }
}
