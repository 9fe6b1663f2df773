/*
 * Classifies failures and turns them into short French messages for the user by walking each
 * Throwable's cause chain. isTransportFailure decides whether a failure came from the network
 * rather than from the server's answer. friendlyNet picks a network message, and friendlyAny
 * chooses between a server-side message, the server's own text and friendlyNet. On each link of
 * the chain, the exception type is checked first and then its lowercased message, so an outer
 * wrapper's message can decide the result before an inner cause is reached.
 */
package com.welrorel.app.data

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

const val MSG_OFFLINE = "Pas de réseau."
const val MSG_TIMEOUT = "Le serveur ne répond pas."
const val MSG_OURS    = "Quelque chose a coincé, de notre côté."
const val MSG_SSL     = "La connexion n’est pas sûre."
const val MSG_CUT     = "La connexion s’est coupée."

/**
 * Returns false for null. A cancellation found on any link before a transport match returns false
 * at once, so cancelled work is never reported as a network failure.
 */
fun isTransportFailure(error: Throwable?): Boolean {
    var cause = error
    // Walks the cause chain; the first decisive link wins.
    while (cause != null) {
        if (cause is CancellationException) return false
        if (cause is UnknownHostException ||
            cause is ConnectException ||
            cause is NoRouteToHostException ||
            cause is SocketTimeoutException ||
            cause is SSLException ||
            cause is InterruptedIOException ||
            cause is SocketException
        ) return true
        // Message matching is by substring on lowercased text, so "SSLHandshake…" matches "ssl"
        // and any message that contains "timeout" counts.
        val m = cause.message?.lowercase().orEmpty()
        if (m.contains("unable to resolve host") ||
            m.contains("no address associated") ||
            m.contains("failed to connect") ||
            m.contains("network is unreachable") ||
            m.contains("software caused connection abort") ||
            m.contains("connection reset") ||
            m.contains("connection refused") ||
            m.contains("timeout") ||
            m.contains("ssl")
        ) return true
        // An ApiException whose status is 0 is a transport failure even when its message matches
        // nothing above.
        if (cause is ApiException && cause.status == 0) return true
        cause = cause.cause
    }
    return false
}

/**
 * The first link that matches decides the message. An IOException whose own message matches
 * nothing, wrapping a SocketTimeoutException, gives MSG_TIMEOUT.
 */
fun friendlyNet(error: Throwable?): String {
    var cause = error
    while (cause != null) {
        if (cause is SocketTimeoutException) return MSG_TIMEOUT
        if (cause is SSLException) return MSG_SSL
        val m = cause.message?.lowercase().orEmpty()
        if (m.contains("timeout")) return MSG_TIMEOUT
        if (m.contains("ssl") || m.contains("certificate")) return MSG_SSL
        if (m.contains("connection reset") || m.contains("connection abort")) return MSG_CUT
        if (cause is UnknownHostException || cause is ConnectException || cause is NoRouteToHostException ||
            m.contains("unable to resolve host") ||
            m.contains("no address associated") ||
            m.contains("failed to connect") ||
            m.contains("network is unreachable") ||
            m.contains("connection refused")
        ) return MSG_OFFLINE
        cause = cause.cause
    }
    // Null, or a chain where nothing matches, falls back to the offline message.
    return MSG_OFFLINE
}

/**
 * An ApiException with status 503 gives MSG_OURS. Status 404 with message " Livre introuvable "
 * shows "Livre introuvable". Status 0, a blank message, or a message matching a transport
 * substring such as "timeout" goes to friendlyNet.
 */
fun friendlyAny(error: Throwable?): String {
    val flat = error?.message?.trim().orEmpty()
    return when {
        error is ApiException && error.status in 500..599 -> MSG_OURS
        error is ApiException && error.status > 0 && flat.isNotBlank() && !isTransportFailure(error) -> flat
        else -> friendlyNet(error)
    }
}
