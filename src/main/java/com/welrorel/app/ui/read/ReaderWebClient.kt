package com.welrorel.app.ui.read

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/// Intercepte les requêtes vers opendyslexic.woff2 et sert
/// la police embarquée dans les assets de l'APK.
class ReaderWebClient(private val ctx: Context) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // The match is a substring test on the whole URL, so any host, path or query containing
        // the font name is answered from the APK.
        val url = request.url.toString()
        if (url.contains("opendyslexic.woff2")) {
            return try {
                val input = ctx.assets.open("fonts/opendyslexic.woff2")
                // A null encoding is used because a woff2 font is binary data.
                WebResourceResponse("font/woff2", null, input)
            } catch (_: Throwable) {
                // Returning null lets the WebView load the original URL itself.
                null // fallback : laisse passer la requête réseau
            }
        }
        return super.shouldInterceptRequest(view, request)
    }
}
