package com.welrorel.app.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.welrorel.app.ui.Route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** App-level state shared by all screens. */
class AppState(context: Context) {
    private val prefs = context.getSharedPreferences("welrorel", Context.MODE_PRIVATE)

    val cookies = CookieStore(prefs)
    val api = WelrorelApi(WelrorelApi.client(cookies)) { msg -> netMessage = msg }

    var theme by mutableStateOf(readTheme()); private set
    fun applyTheme(next: AppTheme) {
        theme = next
        prefs.edit().putString("theme", next.name.lowercase()).apply()
    }
    /**
     * Cycles Dark to Oled to Light and back to Dark.
     */
    fun cycleTheme() = applyTheme(
        when (theme) { AppTheme.Dark -> AppTheme.Oled; AppTheme.Oled -> AppTheme.Light; AppTheme.Light -> AppTheme.Dark }
    )

    var user by mutableStateOf<User?>(null)
    var extras by mutableStateOf(MeExtras(0, allowedGenres(), emptyMap(), emptyMap()))
    var booting by mutableStateOf(true)
    var unread by mutableIntStateOf(0)

    // Message d'état réseau (null = en ligne).
    var netMessage by mutableStateOf<String?>(null)
    fun markOffline(msg: String = "Pas de réseau.") { netMessage = msg }
    fun markOnline() { netMessage = null }

    var updatePage by mutableStateOf<String?>(null)
    var updateSkipped by mutableStateOf(false)

    var hideWarned by mutableStateOf(prefs.getBoolean("hide_warned", false))
    fun applyHideWarned(v: Boolean) { hideWarned = v; prefs.edit().putBoolean("hide_warned", v).apply() }
    var adultOk by mutableStateOf(prefs.getBoolean("adult_ok", false))
    fun acceptAdult() { adultOk = true; prefs.edit().putBoolean("adult_ok", true).apply() }
    var favorites by mutableStateOf<Set<String>>(emptySet())
    var later by mutableStateOf<Set<String>>(emptySet())
    // Menu ouvert ? back le ferme avant de dépiler.
    var menuOpen by mutableStateOf(false)

    /** Livres consultés hors-ligne (sauvegardés explicitement). */
    val offline = OfflineLibrary(context.filesDir.resolve("offline"))
    var keptTick by mutableIntStateOf(0); private set
    /**
     * Reading keptTick registers it as a dependency, so callers recompose after bumpKept even
     * though the list itself is not state.
     */
    fun keptBooks(): List<Book> { keptTick; return offline.list() }
    fun isKept(slug: String): Boolean { keptTick; return offline.has(slug) }
    fun bumpKept() { keptTick++ }
    /** Télécharge le livre et le garde hors-ligne ; l'opération dure au
     *  moins 1 s pour que la barre/anneau reste visible. */
    suspend fun keepBook(slug: String) {
        val t0 = System.currentTimeMillis()
        val json = api.bookJson(slug)
        // The file write runs on the IO dispatcher so it stays off the calling thread.
        withContext(Dispatchers.IO) { offline.save(json) }
        val elapsed = System.currentTimeMillis() - t0
        val min = 1000L
        // Pads short runs up to one second; a download taking 300 ms waits another 700 ms.
        if (elapsed < min) kotlinx.coroutines.delay(min - elapsed)
        // Bumping the tick makes composables that read keptBooks or isKept recompose.
        bumpKept()
    }
    fun dropBook(slug: String) { offline.remove(slug); bumpKept() }

    // Lectures dont l'envoi a échoué, rejouées plus tard.
    fun queueRead(item: PendingRead) {
        val l = parsePendingReads(prefs.getString("pending_reads", "") ?: "")
        // Drops older entries for the same slug and chapter before appending, so the queue holds
        // at most one entry per chapter, the newest.
        l.removeAll { it.slug == item.slug && it.ch == item.ch } // une entrée par chapitre, la + récente
        l.add(item)
        val a = org.json.JSONArray().also { arr -> l.forEach { arr.put(it.toJson()) } }
        prefs.edit().putString("pending_reads", a.toString()).apply()
    }
    suspend fun flushPendingReads() {
        val l = parsePendingReads(prefs.getString("pending_reads", "") ?: "")
        if (l.isEmpty()) return
        val rest = mutableListOf<PendingRead>()
        for ((i, p) in l.withIndex()) {
            try {
                api.saveProgress(p.slug, p.ch, p.scroll, p.para, p.at)
                api.readEvent(p.slug, p.chapterId, p.ch, p.words, p.full)
            } catch (e: Exception) {
                // Échec : on garde l'entrée pour un prochain essai.
                rest.add(p)
                // A transport failure means the network is still down, so the current entry and
                // every later one are kept untried; other errors keep only the failing entry and
                // move on.
                if (e.isTransportFailure()) { rest.addAll(l.subList(i + 1, l.size)); break } // réseau encore KO : on garde le reste
            }
        }
        // Reads queued while this flush waited on the network are kept after the remainder.
        rest.addAll(parsePendingReads(prefs.getString("pending_reads", "") ?: "").filter { it !in l })
        val a = org.json.JSONArray().also { arr -> rest.forEach { arr.put(it.toJson()) } }
        prefs.edit().putString("pending_reads", a.toString()).apply()
    }

    /** Réglages du lecteur, persistés dans les prefs. */
    var readFont by mutableStateOf(prefs.getString("read_font", "serif") ?: "serif"); private set
    var readMargin by mutableStateOf(prefs.getString("read_margin", "normal") ?: "normal"); private set
    var readPaper by mutableStateOf(prefs.getString("read_paper", "") ?: ""); private set
    var readLayout by mutableStateOf(prefs.getString("read_layout", "scroll") ?: "scroll"); private set
    fun applyReadFont(v: String) { readFont = v; prefs.edit().putString("read_font", v).apply() }
    fun applyReadMargin(v: String) { readMargin = v; prefs.edit().putString("read_margin", v).apply() }
    fun applyReadPaper(v: String) { readPaper = v; prefs.edit().putString("read_paper", v).apply() }
    fun applyReadLayout(v: String) { readLayout = v; prefs.edit().putString("read_layout", v).apply() }

    // Progression PAR CHAPITRE : on ne garde que le max observé par
    // chapitre, persisté dans les prefs.
    private var partMap: MutableMap<String, MutableMap<Int, Float>> = loadParts()

    // Dernier § lu par chapitre, persisté pour reprendre au bon endroit.
    private var paraMap: MutableMap<String, MutableMap<Int, Int>> = loadParas()

    fun lastPara(slug: String, chapter1: Int): Int = paraMap[slug]?.get(chapter1) ?: 0

    /** Rapporte la progression : enregistrement LOCAL si l'envoi au serveur
     *  échoue (file rejouée par flushPendingReads). */
    suspend fun reportProgress(slug: String, ch: Int, scroll: Float, para: Int, chapter: Chapter, atEnd: Boolean) {
        // Local progress is recorded before the network call, so it survives even when the send
        // fails.
        rememberPart(slug, ch, scroll)
        rememberPara(slug, ch, para)
        // Words read are estimated from the scroll fraction, e.g. 2000 words at 0.4 gives 800,
        // truncated toward zero.
        val p = PendingRead(slug, ch, scroll, para, chapter.id, (chapter.wordCount * scroll).toInt(), atEnd, System.currentTimeMillis())
        try { api.saveProgress(slug, ch, scroll, para, p.at); api.readEvent(slug, chapter.id, ch, p.words, atEnd) }
        catch (e: Exception) {
            // Any failure, not only a network one, queues the read so flushPendingReads can replay
            // it.
            queueRead(p) // lu mais sauvegarde ratée (réseau OU session) → on conserve.
            if (e.isTransportFailure()) markOffline(e.friendlyNet())
        }
    }

    fun rememberPart(slug: String, chapter1: Int, scroll: Float) {
        val ch = partMap.getOrPut(slug) { mutableMapOf() }
        // Keeps the highest scroll ever seen, so scrolling back from 0.7 to 0.2 still leaves 0.7
        // stored.
        ch[chapter1] = maxOf(ch[chapter1] ?: 0f, scroll)
        persistParts()
    }

    private fun rememberPara(slug: String, chapter1: Int, para: Int) {
        // Zero or negative paragraphs are ignored, so an unknown position never overwrites a saved
        // one.
        if (para <= 0) return
        paraMap.getOrPut(slug) { mutableMapOf() }[chapter1] = para
        persistParas()
    }

    private fun loadParts(): MutableMap<String, MutableMap<Int, Float>> {
        // A blank or unparsable stored value yields an empty map instead of throwing.
        val raw = prefs.getString("progress_parts", "") ?: return mutableMapOf()
        if (raw.isBlank()) return mutableMapOf()
        return try {
            val obj = org.json.JSONObject(raw)
            val map = mutableMapOf<String, MutableMap<Int, Float>>()
            for (s in obj.keys()) {
                val inner = obj.optJSONObject(s) ?: continue
                // Keys that are not integers are skipped, and missing values default to 0.
                map[s] = inner.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to inner.optDouble(k, 0.0).toFloat() } }
                    .toMap(mutableMapOf())
            }
            map
        } catch (e: Exception) { mutableMapOf() }
    }

    private fun persistParts() {
        val obj = org.json.JSONObject()
        partMap.forEach { (slug, ch) ->
            obj.put(slug, org.json.JSONObject().also { j -> ch.forEach { (k, v) -> j.put(k.toString(), v.toDouble()) } })
        }
        prefs.edit().putString("progress_parts", obj.toString()).apply()
    }

    private fun loadParas(): MutableMap<String, MutableMap<Int, Int>> {
        val raw = prefs.getString("progress_paras", "") ?: return mutableMapOf()
        if (raw.isBlank()) return mutableMapOf()
        return try {
            val obj = org.json.JSONObject(raw)
            val map = mutableMapOf<String, MutableMap<Int, Int>>()
            for (s in obj.keys()) {
                val inner = obj.optJSONObject(s) ?: continue
                map[s] = inner.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to inner.optInt(k, 0) } }
                    .toMap(mutableMapOf())
            }
            map
        } catch (e: Exception) { mutableMapOf() }
    }

    private fun persistParas() {
        val obj = org.json.JSONObject()
        paraMap.forEach { (slug, ch) ->
            obj.put(slug, org.json.JSONObject().also { j -> ch.forEach { (k, v) -> j.put(k.toString(), v) } })
        }
        prefs.edit().putString("progress_paras", obj.toString()).apply()
    }

    val stack = mutableStateListOf<Route>(Route.Home)
    val current: Route get() = stack.lastOrNull() ?: Route.Home

    /** Une session est sauvegardée. */
    fun hasSession() = cookies.hasSession()

    /** Progression affichée d'un chapitre (0..1, arrondie à 1 dès 0,82). */
    fun chapterPct(slug: String, chapter1: Int, server: Progress?): Float {
        val part = partMap[slug]?.get(chapter1) ?: 0f
        // La progression serveur ne vaut que pour son chapitre ; ailleurs,
        // seul l'historique local compte.
        val s = if (server != null && server.ch == chapter1) server.scroll else 0f
        val raw = maxOf(part, s)
        // Values from 0.82 up count as finished, so 0.9 shows as 1; zero or below shows 0, and
        // anything else is clamped into 0..1.
        return when { raw <= 0f -> 0f; raw >= 0.82f -> 1f; else -> raw.coerceIn(0f, 1f) }
    }

    fun signedIn(u: User, extra: MeExtras? = null) {
        user = u
        if (extra != null) {
            extras = extra
            // The unread count is only refreshed when extras are supplied; otherwise the previous
            // value stays.
            unread = extra.unread
        }
        go(Route.Home)
    }
    fun signOut() {
        // Déconnexion : session et contexte en mémoire effacés. Les réglages (thème…) restent.
        cookies.clear()
        user = null; unread = 0
        favorites = emptySet(); later = emptySet(); extras = MeExtras(0, allowedGenres(), emptyMap(), emptyMap())
        prefs.edit().remove("pending_reads").apply()
        // After sign out the stack holds only the auth screen, so back cannot return to signed-in
        // screens.
        stack.clear(); stack.add(Route.Auth)
    }

    fun go(route: Route) {
        // Une entrée de barre du bas = UN écran : pas d'empilement d'onglets
        // (sinon back déroulerait tout l'historique de navigation).
        if (route is Route.Tab) { stack.clear(); stack.add(route) } else stack.add(route)
    }
    fun replace(route: Route) {
        // Removes the top entry before pushing, so the stack depth stays the same unless it was
        // empty.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        stack.add(route)
    }
    /** Police dyslexie pour le site ; à l'activation, le lecteur passe aussi
     *  en police « dys ». Désactivable. */
    var siteDyslexic by mutableStateOf(prefs.getBoolean("site_dyslexic", false)); private set

    fun applySiteDyslexic(on: Boolean) {
        siteDyslexic = on
        prefs.edit().putBoolean("site_dyslexic", on).apply()
        // Turning the option off leaves the reader font unchanged.
        if (on) applyReadFont("dys")
    }

    fun back(): Boolean {
        // An open menu consumes back before any screen is popped.
        if (menuOpen) { menuOpen = false; return true }
        // The last screen is never popped; returning false lets the caller handle back itself.
        if (stack.size > 1) { stack.removeAt(stack.lastIndex); return true }
        return false
    }

    /**
     * Unknown or missing stored values fall back to the dark theme.
     */
    private fun readTheme() = when (prefs.getString("theme", "dark")) {
        "light" -> AppTheme.Light; "oled" -> AppTheme.Oled; else -> AppTheme.Dark
    }
}
