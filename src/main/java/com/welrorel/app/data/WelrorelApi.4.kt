package com.welrorel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/** Accès à l'API web. */
class WelrorelApi {
    /**
     * The cookie jar keeps the session shared by every call on this client.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(PersistentCookieJar())
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS)
        .build()

    // --- comptes ---
    /** Suppression définitive du compte. */
    suspend fun deleteAccount(confirm: String, downloaded: Boolean) = withContext(Dispatchers.IO) {
        runCatching { post("account_delete.php", JSONObject().put("confirm", confirm).put("downloaded", if (downloaded) 1 else 0)) }.getOrThrow()
        Unit
    }

    /** Export vers un fichier : met un job en file, interroge son statut (90 essais max, toutes les
     * 800 ms) puis télécharge le résultat (`dl=1`). */
    suspend fun exportToFile(format: String, dest: File): File = withContext(Dispatchers.IO) {
        val j = post("export.php", JSONObject().put("action", "queue").put("format", format))
        val job = j.str("job")
        if (job.isBlank()) throw ApiException(500, "export impossible")
        var status = j.str("status", "queued")
        var tries = 0
        // Waits at most 90 polls of 800 ms, about 72 s plus request time, before giving up with
        // 504; an already "ready" queue reply skips polling.
        while (status != "ready" && tries < 90) {
            // Only the queue reply can reach this check, since poll errors are thrown below right
            // after each poll.
            if (status == "error") throw ApiException(500, j.str("error").ifBlank { "export impossible" })
            delay(800L)
            val poll = get("export.php?job=" + enc(job))
            status = poll.str("status")
            if (status == "error") throw ApiException(500, poll.str("error").ifBlank { "export impossible" })
            tries++
        }
        if (status != "ready") throw ApiException(504, "export trop long")
        // The file is fetched outside get() because the body is raw bytes, not JSON; the same
        // client sends the session cookies.
        val dl = "https://app.example/api/export.php?job=" + enc(job) + "&dl=1"
        val req = Request.Builder().url(dl).header("Accept", "*/*").header("User-Agent", "AppAndroid/1.0").build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "export impossible")
            // Missing parent folders are created first so the output stream can be opened.
            dest.parentFile?.mkdirs()
            // With no body, an empty file is still created at dest.
            dest.outputStream().use { out -> r.body?.byteStream()?.copyTo(out) }
        }
        dest
    }

    suspend fun changePassword(current: String, next: String) = withContext(Dispatchers.IO) {
        // The new password is sent as its own confirmation, so both fields always match.
        runCatching { post("password.php", JSONObject().put("current_password", current).put("password", next).put("password_confirm", next)) }.getOrThrow()
        Unit
    }
    suspend fun changeEmail(currentPassword: String, email: String) = withContext(Dispatchers.IO) {
        runCatching { post("password.php", JSONObject().put("action", "email").put("current_password", currentPassword).put("email", email)) }.getOrThrow()
        Unit
    }

    // --- notifications ---
    suspend fun notifications() = withContext(Dispatchers.IO) {
        runCatching {
            val j = get("notifications.php")
            val items = j.arr("items").map {
                NotifItem(it.int("id"), it.str("kind"), it.str("body"),
                    it.str("link"), it.strOrNull("read_at") != null, it.str("created_at"))
            }
            j.int("unread") to items
        }.getOrThrow()
    }
    suspend fun markNotifsRead(id: Int = 0) = withContext(Dispatchers.IO) {
        runCatching { post("notifications.php", JSONObject().put("id", id)) }.getOrThrow()
    }

}
