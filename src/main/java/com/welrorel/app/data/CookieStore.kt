package com.welrorel.app.data

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Jar persistant : les cookies sont mémorisés dans les SharedPreferences.
// Les cookies de session (sans expires) ou qui expirent sous un jour reçoivent
// une durée longue pour survivre à la fermeture de l'app.
class CookieStore(private val prefs: SharedPreferences) : CookieJar {
    private val lock = Any()
    /**
     * Reads prefs at construction; every later access goes through lock.
     */
    private var cache: MutableList<Cookie> = load()

    // remplace les cookies de même triplette (name,domain,path), purge ceux
    // expirés, puis persiste le tout.
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Incoming cookies replace stored ones with the same name, domain and path, so no
            // duplicates build up; expired ones are dropped in the same pass.
            cache.removeAll { existing ->
                cookies.any { c -> same(existing, c) } || existing.expiresAt < now
            }
            // les cookies de session ou à courte durée reçoivent une durée longue
            cache.addAll(cookies.map { c ->
                val expires = now + TEN_YEARS_MS
                // A cookie with no expiry, or one ending within a day, is rebuilt to last ten
                // years from now; e.g. a session cookie saved now is kept for 3650 days.
                // One already expired, as a server sends to delete it, is stored as is: it is gone.
                if (!c.persistent || c.expiresAt in now until now + DAY_MS) extendCookie(c, expires) else c
            })
            persist()
        }
    }

    // cookies valides pour l'URL demandée ; purge au passage ceux expirés.
    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(lock) {
        val now = System.currentTimeMillis()
        // Only persistent cookies are purged here, and the result is written back even when
        // nothing was removed.
        cache.removeAll { it.persistent && it.expiresAt < now }
        persist()
        cache.filter { it.matches(url) }
    }

    // une session est mémorisée tant qu'un cookie n'est pas expiré (ou est un
    // cookie de session non persistant).
    fun hasSession(): Boolean = synchronized(lock) {
        val now = System.currentTimeMillis()
        cache.any { c -> c.expiresAt > now || !c.persistent }
    }

    fun clear() = synchronized(lock) {
        cache.clear()
        prefs.edit().remove(KEY).apply()
    }

    private fun same(a: Cookie, b: Cookie): Boolean =
        a.name == b.name && a.domain == b.domain && a.path == b.path

    private fun extendCookie(raw: Cookie, keepUntil: Long): Cookie {
        val c = Cookie.Builder().name(raw.name).value(raw.value).path(raw.path.ifBlank { "/" }).expiresAt(keepUntil)
        if (raw.secure) c.secure()
        if (raw.httpOnly) c.httpOnly()
        if (raw.hostOnly) c.hostOnlyDomain(raw.domain) else c.domain(raw.domain)
        // If the rebuilt cookie is rejected by the builder, the cookie as received is stored
        // unchanged.
        return try { c.build() } catch (_: Exception) { raw }
    }

    // une ligne par cookie, champs séparés par des tabulations
    private fun persist() {
        val s = cache.joinToString("\n") { c ->
            listOf(c.name, c.value, c.domain, c.path,
                if (c.secure) "1" else "0",
                if (c.hostOnly) "1" else "0",
                c.expiresAt.toString()).joinToString("\t")
        }
        prefs.edit().putString(KEY, s).apply()
    }

    private fun load(): MutableList<Cookie> {
        val s = prefs.getString(KEY, "") ?: return mutableListOf()
        val out = mutableListOf<Cookie>()
        for (line in s.lineSequence().filter { it.isNotBlank() }) {
            // Lines with fewer than seven tab-separated fields are skipped; httpOnly is not
            // stored, so it is lost after a reload.
            val p = line.split('\t')
            if (p.size >= 7) {
                val b = Cookie.Builder().name(p[0]).value(p[1]).path(p[3].ifBlank { "/" })
                    .expiresAt(p[6].toLongOrNull() ?: (System.currentTimeMillis() + 30L * DAY_MS))
                if (p[4] == "1") b.secure()
                if (p[5] == "1") b.hostOnlyDomain(p[2]) else b.domain(p[2])
                try {
                    out.add(b.build())
                } catch (_: Exception) { /* cookie corrompu : ignoré */ }
            }
        }
        return out
    }

    companion object {
        private const val KEY = "cookies"
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private const val TEN_YEARS_MS = 3650L * DAY_MS
    }
}
