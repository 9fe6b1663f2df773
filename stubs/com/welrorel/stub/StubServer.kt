/*
 * Replacement for the site's server, for tests and for starting the app here: an HTTPS server on
 * localhost (okhttp mockwebserver, certificate from okhttp-tls) that answers every api/<name>.php
 * call of the client, keeps accounts, books, chapters, comments, reviews, reading log and the
 * rest in memory, and computes each answer from the requests. start() points the client at it
 * (system property welrorel.api.base) and makes the JVM trust its certificate.
 */
package com.welrorel.stub

import java.io.File
import java.security.KeyStore
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer : Dispatcher() {

    class Account(
        val id: Int, var pseudo: String, var email: String, var password: String,
        var displayName: String, var staff: Boolean = false,
    ) {
        val settings = JSONObject()
        val goals = JSONObject()
        val following = mutableSetOf<Int>()
        val blocked = mutableSetOf<Int>()
        val shelves = mutableMapOf<String, MutableList<String>>()
    }

    class Part(
        val id: Int, var title: String, var body: String, var section: String = "chapter",
        var draft: Boolean = false, var publishAt: String? = null,
    )

    class Novel(val id: Int, var slug: String, var title: String, val authorId: Int) {
        var synopsis = ""
        var genres = listOf<String>()
        var status = "ongoing"
        var warnings = listOf<String>()
        var tags = listOf<String>()
        var seriesTitle: String? = null
        var volume = 0
        var fanfic = false
        var fandom = ""
        var disclaimer = false
        var comingSoon = false
        var promoOk = false
        var featured = false
        var staffPick = false
        var isPublic = true
        var sources = JSONArray()
        var cover: ByteArray? = null
        var views = 0
        val parts = mutableListOf<Part>()
    }

    class Comment(val id: Int, val slug: String, val ch: Int, val authorId: Int, val body: String, val parentId: Int) {
        val votes = mutableMapOf<Int, Int>()
        val likes = mutableSetOf<Int>()
        val at = now()
    }

    class Review(val id: Int, val slug: String, val authorId: Int, var body: String) {
        val createdAt = now()
        var updatedAt = createdAt
        var edited = false
    }

    class Note(val id: Int, val userId: Int, val kind: String, val body: String, val link: String) {
        var read = false
        val at = now()
    }

    class Communique(val id: Int, val userId: Int, val body: String) {
        val likes = mutableSetOf<Int>()
        val at = now()
    }

    val accounts = mutableListOf<Account>()
    val novels = mutableListOf<Novel>()
    val comments = mutableListOf<Comment>()
    val chapterLikes = mutableMapOf<String, MutableSet<Int>>()
    val reviews = mutableListOf<Review>()
    val notes = mutableListOf<Note>()
    val communiques = mutableListOf<Communique>()
    val announcements = mutableListOf<JSONObject>()
    val feedback = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val supportLog = mutableListOf<JSONObject>()
    val reads = mutableListOf<JSONObject>()
    val progress = mutableMapOf<String, JSONObject>()
    val works = mutableListOf<JSONObject>()
    val entries = mutableListOf<JSONObject>()
    val exports = mutableMapOf<String, Pair<Int, String>>()
    val resetRequests = mutableListOf<String>()
    val appNotes = JSONObject().put("android", "").put("writer", "")
    private val sessions = mutableMapOf<String, Int>()
    private var nextId = 100
    /** Version code that app.php announces; above the installed one, the app shows its update gate. */
    var releaseVersion = 12

    val genres = listOf("Fantasy", "Romance", "Policier", "Science-fiction", "Horreur", "Poésie")
    val statuses = mapOf("ongoing" to "En cours", "finished" to "Terminé", "paused" to "En pause")
    val warningLabels = mapOf("violence" to "Violence", "death" to "Mort", "language" to "Langage cru")
    private val sourceWorks = listOf(
        JSONObject().put("qid", "Q180736").put("title", "Les Misérables").put("year", 1862).put("kind", "roman")
            .put("kind_label", "Roman").put("description", "Roman de Victor Hugo"),
        JSONObject().put("qid", "Q19786").put("title", "Le Comte de Monte-Cristo").put("year", 1844).put("kind", "roman")
            .put("kind_label", "Roman").put("description", "Roman d'Alexandre Dumas"),
        JSONObject().put("qid", "Q25338").put("title", "Le Petit Prince").put("year", 1943).put("kind", "roman")
            .put("kind_label", "Roman").put("description", "Conte d'Antoine de Saint-Exupéry"),
    )

    lateinit var server: MockWebServer
    val base: String get() = server.url("/api/").toString()

    init { seed() }

    private fun id() = ++nextId

    private fun seed() {
        val lea = Account(1, "lea", "lea@example.org", "motdepasse", "Léa Martin")
        val admin = Account(2, "admin", "admin@example.org", "motdepasse", "Équipe", staff = true)
        val tom = Account(3, "tom", "tom@example.org", "motdepasse", "Tom Petit")
        accounts += listOf(lea, admin, tom)
        fun novel(slug: String, title: String, author: Account, genres: List<String>, parts: Int, block: Novel.() -> Unit = {}) =
            Novel(id(), slug, title, author.id).apply {
                this.genres = genres
                synopsis = "$title, un récit de ${author.displayName}."
                repeat(parts) { i ->
                    this.parts += Part(id(), "Chapitre ${i + 1}",
                        (1..6).joinToString("\n\n") { p -> "Paragraphe $p du chapitre ${i + 1} de « $title »." })
                }
                block()
                novels += this
            }
        novel("la-foret-d-ombre", "La Forêt d'ombre", lea, listOf("Fantasy"), 3) {
            featured = true; staffPick = true; tags = listOf("magie", "forêt"); seriesTitle = "Les Ombres"; volume = 1; promoOk = true
        }
        novel("la-cite-d-ombre", "La Cité d'ombre", lea, listOf("Fantasy"), 2) { seriesTitle = "Les Ombres"; volume = 2 }
        novel("nuit-rouge", "Nuit rouge", tom, listOf("Policier", "Horreur"), 2) { warnings = listOf("violence"); status = "finished" }
        novel("lettres-a-mars", "Lettres à Mars", tom, listOf("Science-fiction", "Romance"), 1)
        novel("bientot", "Bientôt", tom, listOf("Poésie"), 0) { comingSoon = true }
        works += JSONObject().put("id", id()).put("title", "Le Petit Prince").put("authors", "Antoine de Saint-Exupéry")
            .put("year", 1943).put("media_type", "book").put("source", "catalogue").put("source_id", "pp-1943")
        works += JSONObject().put("id", id()).put("title", "Dune").put("authors", "Frank Herbert")
            .put("year", 1965).put("media_type", "book").put("source", "catalogue").put("source_id", "dune-1965")
        announcements += JSONObject().put("id", id()).put("title", "Bienvenue").put("body", "Le site ouvre ses portes.").put("created_at", now())
        notes += Note(id(), lea.id, "follow", "Tom vous suit.", "/u/tom")
        reviews += Review(id(), "nuit-rouge", lea.id, "Haletant du début à la fin.")
        comments += Comment(id(), "la-foret-d-ombre", 1, tom.id, "Quelle ouverture !", 0)
        reports += JSONObject().put("kind", "comment").put("target", comments.last().id.toString()).put("reason", "spam").put("by", tom.id)
        feedback += JSONObject().put("id", id()).put("kind", "bug").put("body", "La page plante.").put("user", tom.id).put("when", now())
    }

    fun start(): StubServer {
        val host = java.net.InetAddress.getByName("localhost").canonicalHostName
        val cert = HeldCertificate.Builder().signedBy(root).commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName(host).build()
        val certs = HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build()
        server = MockWebServer()
        server.useHttps(certs.sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        System.setProperty("welrorel.api.base", base)
        return this
    }

    fun stop() = server.shutdown()

    // ───── Dispatch ─────

    private class Call(val path: String, val q: Map<String, String>, val body: JSONObject, val me: Account?, val get: Boolean) {
        var cookie: String? = null
        var bytes: ByteArray? = null
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val q = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        val sid = request.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("wsid=") }?.removePrefix("wsid=")
        val me = sessions[sid]?.let { uid -> accounts.firstOrNull { it.id == uid } }
        val body = JSONObject()
        var upload: ByteArray? = null
        val type = request.getHeader("Content-Type").orEmpty()
        if (type.startsWith("multipart/")) {
            MultipartReader(request.body, type.substringAfter("boundary=")).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disp = part.headers["Content-Disposition"].orEmpty()
                    val name = disp.substringAfter("name=\"").substringBefore("\"")
                    if (disp.contains("filename=")) upload = part.body.readByteArray()
                    else body.put(name, part.body.readUtf8())
                }
            }
        } else if (request.bodySize > 0) {
            JSONObject(request.body.readUtf8()).let { j -> j.keys().forEach { body.put(it, j.get(it)) } }
        }
        val name = url.encodedPath.substringAfterLast("/")
        if (url.encodedPath.startsWith("/covers/")) {
            val n = novels.firstOrNull { "${it.slug}.jpg" == name }?.cover
                ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(n))
        }
        val call = Call(name, q, body, me, request.method == "GET").also { it.bytes = upload }
        try {
            val answer = route(call)
            if (answer is ByteArray) {
                return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(answer))
            }
            val json = (answer as? JSONObject ?: JSONObject()).put("ok", true)
            val response = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
            call.cookie?.let { response.setHeader("Set-Cookie", "wsid=$it; Path=/") }
            response
        } catch (e: Fail) {
            MockResponse().setResponseCode(e.code).setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("ok", false).put("error", e.message).toString())
        }
    }

    private fun route(c: Call): Any = when (c.path) {
        "me.php" -> me(c)
        "login.php" -> login(c)
        "register.php" -> register(c)
        "logout.php" -> { c.cookie = "x"; JSONObject() }
        "password.php" -> password(c)
        "feedback.php" -> {
            feedback += JSONObject().put("id", id()).put("kind", c.body.optString("kind")).put("body", c.body.optString("body"))
                .put("user", c.me?.id ?: 0).put("when", now())
            JSONObject()
        }
        "home.php" -> home(c)
        "view.php" -> { novel(c.body.optString("id")).views++; JSONObject() }
        "books.php" -> if (c.q.containsKey("id")) JSONObject().put("book", detail(novel(c.q["id"]!!), c.me))
            else JSONObject().put("books", JSONArray(visible(c.me).filter {
                c.q["rayon"].isNullOrBlank() || c.q["rayon"] in it.genres
            }.map { bookJson(it) }))
        "search.php" -> search(c)
        "goals.php" -> goals(c)
        "stats.php" -> stats(user(c))
        "sources.php" -> sources(c)
        "manuscript.php" -> manuscript(c)
        "publish.php" -> publish(c)
        "settings.php" -> settings(c)
        "communiques.php" -> communiques(c)
        "account_delete.php" -> deleteAccount(c)
        "export.php" -> export(c)
        "notifications.php" -> notifications(c)
        "profile.php" -> profile(c)
        "library.php" -> library(c)
        "follow.php" -> relation(c, user(c).following, "following")
        "block.php" -> relation(c, user(c).blocked, "blocked")
        "shelf.php" -> shelf(c)
        "read.php" -> { reads += JSONObject(c.body.toString()).put("user", user(c).id).put("at", now()); JSONObject() }
        "progress.php" -> progressCall(c)
        "comments.php" -> comments(c)
        "report.php" -> {
            reports += JSONObject().put("kind", c.body.optString("kind")).put("target", c.body.optString("target"))
                .put("reason", c.body.optString("reason")).put("by", user(c).id)
            JSONObject()
        }
        "series.php" -> series(c)
        "app.php" -> JSONObject().put("android", JSONObject().put("version_code", releaseVersion)
            .put("version_name", "1.$releaseVersion").put("page", "https://downloads.example/telecharger"))
        "announcements.php" -> announcementsCall(c)
        "reviews.php" -> reviewsCall(c)
        "support.php" -> support(c)
        else -> throw Fail(404, "Introuvable.")
    }

    // ───── Helpers ─────

    private fun user(c: Call) = c.me ?: throw Fail(401, "Connectez-vous.")
    private fun account(id: Int) = accounts.firstOrNull { it.id == id }
    private fun novel(slug: String) = novels.firstOrNull { it.slug == slug } ?: throw Fail(404, "Livre introuvable.")
    private fun own(c: Call, slug: String) = novel(slug).also { if (it.authorId != user(c).id) throw Fail(403, "Ce livre n'est pas le vôtre.") }
    private fun published(n: Novel) = n.parts.filter { !it.draft && (it.publishAt == null || it.publishAt!! <= now()) }
    private fun visible(me: Account?) = novels.filter { it.isPublic && (me == null || it.authorId !in me.blocked) }
    private fun words(s: String) = s.split(Regex("\\s+")).count { it.isNotBlank() }

    private fun userJson(a: Account, full: Boolean = false) = JSONObject(a.settings.toString())
        .put("id", a.id).put("pseudo", a.pseudo).put("display_name", a.displayName).put("staff", a.staff)
        .put("role", if (a.staff) "staff" else if (novels.any { it.authorId == a.id }) "writer" else "reader")
        .put("age_ok", true).apply { if (full) put("email", a.email) }

    private fun bookJson(n: Novel): JSONObject {
        val author = account(n.authorId)
        val pub = published(n)
        val w = pub.sumOf { words(it.body) }
        return JSONObject().put("id", n.id).put("slug", n.slug).put("title", n.title)
            .put("author_name", author?.displayName).put("author_id", n.authorId).put("author_pseudo", author?.pseudo)
            .put("synopsis", n.synopsis).put("cover_image", if (n.cover != null) "/covers/${n.slug}.jpg" else null)
            .put("chapter_count", pub.size).put("word_count", w).put("read_minutes", (w + 199) / 200)
            .put("status", n.status).put("status_label", statuses[n.status] ?: n.status)
            .put("genres", JSONArray(n.genres)).put("warning_keys", JSONArray(n.warnings))
            .put("warnings", JSONArray(n.warnings.map { JSONObject().put("key", it).put("label", warningLabels[it] ?: it) }))
            .put("tags", JSONArray(n.tags)).put("series_title", n.seriesTitle)
            .put("series_slug", n.seriesTitle?.let { slugify(it) }).put("volume", n.volume)
            .put("is_fanfic", n.fanfic).put("fandom", n.fandom).put("featured", n.featured).put("staff_pick", n.staffPick)
            .put("is_public", n.isPublic).put("coming_soon", n.comingSoon).put("promo_ok", n.promoOk)
            .put("fanfic_disclaimer", n.disclaimer).put("sources", n.sources)
    }

    private fun partJson(p: Part, position: Int) = JSONObject().put("id", p.id).put("position", position)
        .put("title", p.title).put("body", p.body).put("word_count", words(p.body))
        .put("read_minutes", maxOf(1, words(p.body) / 200)).put("section_key", p.section)
        .put("section_label", if (p.section == "prologue") "Prologue" else "Chapitre")
        .put("is_draft", p.draft).put("publish_at", p.publishAt)

    private fun detail(n: Novel, me: Account?): JSONObject {
        val owner = me?.id == n.authorId
        val parts = if (owner) n.parts else published(n)
        val j = bookJson(n).put("chapters", JSONArray(parts.mapIndexed { i, p -> partJson(p, i + 1) })).put("preview_ch", 1)
        n.seriesTitle?.let { s ->
            j.put("series_volumes", JSONArray(novels.filter { it.seriesTitle == s }.sortedBy { it.volume }
                .map { JSONObject().put("slug", it.slug).put("title", it.title).put("volume", it.volume) }))
        }
        if (owner) j.put("audience", JSONObject().put("page_views", n.views).put("page_views_7d", n.views)
            .put("chapters", JSONArray(published(n).mapIndexed { i, p -> chapterReads(n, i + 1, p) })))
        return j
    }

    private fun chapterReads(n: Novel, ch: Int, p: Part): JSONObject {
        val r = reads.filter { it.optString("id") == n.slug && it.optInt("ch") == ch }
        return JSONObject().put("book_title", n.title).put("title", p.title).put("index", ch)
            .put("readers", r.map { it.getInt("user") }.toSet().size)
            .put("finished", r.filter { it.optInt("full") == 1 }.map { it.getInt("user") }.toSet().size)
    }

    private fun slugify(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "livre" }

    private fun mail(userId: Int, kind: String, body: String, link: String) { notes += Note(id(), userId, kind, body, link) }

    // ───── Account ─────

    private fun me(c: Call): JSONObject {
        val a = c.me
        return JSONObject().put("user", a?.let { userJson(it, true) } ?: JSONObject.NULL)
            .put("unread", if (a == null) 0 else notes.count { it.userId == a.id && !it.read })
            .put("genres", JSONArray(genres)).put("statuses", JSONObject(statuses)).put("warnings", JSONObject(warningLabels))
            .put("written", JSONArray(novels.filter { it.authorId == a?.id }.map { JSONObject().put("slug", it.slug).put("title", it.title) }))
    }

    private fun open(c: Call, a: Account): JSONObject {
        c.cookie = java.util.UUID.randomUUID().toString().also { sessions[it] = a.id }
        return JSONObject().put("user", userJson(a, true))
    }

    private fun login(c: Call): JSONObject {
        val who = c.body.optString("email").trim()
        val a = accounts.firstOrNull { (it.email.equals(who, true) || it.pseudo.equals(who, true)) && it.password == c.body.optString("password") }
            ?: throw Fail(401, "E-mail ou mot de passe incorrect.")
        return open(c, a)
    }

    private fun register(c: Call): JSONObject {
        val pseudo = c.body.optString("pseudo").trim()
        val email = c.body.optString("email").trim()
        if (pseudo.isBlank() || !email.contains("@")) throw Fail(422, "Pseudo et e-mail requis.")
        if (c.body.optString("password").length < 8) throw Fail(422, "Mot de passe trop court (8 caractères au moins).")
        if (accounts.any { it.pseudo.equals(pseudo, true) || it.email.equals(email, true) }) throw Fail(409, "Ce pseudo ou cet e-mail est déjà pris.")
        val a = Account(id(), pseudo, email, c.body.optString("password"), pseudo)
        accounts += a
        return open(c, a)
    }

    private fun password(c: Call): JSONObject {
        if (c.body.optString("action") == "forgot") {
            accounts.firstOrNull { it.email.equals(c.body.optString("email").trim(), true) }?.let { resetRequests += it.email }
            return JSONObject()
        }
        val a = user(c)
        if (a.password != c.body.optString("current_password")) throw Fail(403, "Mot de passe actuel incorrect.")
        if (c.body.optString("action") == "email") {
            val email = c.body.optString("email").trim()
            if (!email.contains("@")) throw Fail(422, "E-mail invalide.")
            a.email = email
        } else {
            if (c.body.optString("password").length < 8) throw Fail(422, "Mot de passe trop court (8 caractères au moins).")
            a.password = c.body.optString("password")
        }
        return JSONObject()
    }

    private fun settings(c: Call): JSONObject {
        val a = user(c)
        c.body.keys().forEach { k -> a.settings.put(k, if (k.startsWith("shelf_")) c.body.optInt(k) == 1 else c.body.get(k)) }
        c.body.optString("alias").takeIf { it.isNotBlank() }?.let { a.displayName = it }
        return JSONObject().put("user", userJson(a, true))
    }

    private fun deleteAccount(c: Call): JSONObject {
        val a = user(c)
        if (c.body.optString("confirm").trim().uppercase() != "SUPPRIMER") throw Fail(422, "Tapez SUPPRIMER pour confirmer.")
        accounts.remove(a); novels.removeAll { it.authorId == a.id }; sessions.values.removeAll { it == a.id }
        return JSONObject()
    }

    private fun export(c: Call): Any {
        val a = user(c)
        if (!c.get) {
            val format = c.body.optString("format")
            val job = "job${id()}"
            val data = JSONObject().put("user", userJson(a, true)).put("books", JSONArray(novels.filter { it.authorId == a.id }
                .map { n -> bookJson(n).put("chapters", JSONArray(n.parts.mapIndexed { i, p -> partJson(p, i + 1) })) }))
            exports[job] = a.id to if (format == "json") data.toString(2) else novels.filter { it.authorId == a.id }
                .joinToString("\n\n") { n -> n.title + "\n\n" + n.parts.joinToString("\n\n") { it.title + "\n\n" + it.body } }
            return JSONObject().put("job", job).put("status", "queued")
        }
        val job = exports[c.q["job"]]?.takeIf { it.first == a.id } ?: throw Fail(404, "Export introuvable.")
        if (c.q["dl"] == "1") return job.second.toByteArray()
        return JSONObject().put("status", "ready")
    }

    // ───── Catalogue ─────

    private fun home(c: Call): JSONObject {
        val all = visible(c.me)
        val live = all.filter { published(it).isNotEmpty() }
        val mine = progress.filterKeys { it.startsWith("${c.me?.id}:") }.values.sortedByDescending { it.optLong("at") }
            .mapNotNull { p -> live.firstOrNull { it.slug == p.optString("id") } }
        fun arr(l: List<Novel>) = JSONArray(l.map { bookJson(it) })
        return JSONObject().put("featured", all.firstOrNull { it.featured }?.let { bookJson(it) })
            .put("shelves", JSONObject().put("new", arr(live.sortedByDescending { it.id })).put("soon", arr(all.filter { it.comingSoon }))
                .put("now", arr(mine)).put("discover", arr(live.filter { it !in mine })).put("picks", arr(live.filter { it.staffPick }))
                .put("firsts", arr(live.filter { n -> live.none { it.authorId == n.authorId && it.id < n.id } }))
                .put("ongoing", arr(live.filter { it.status == "ongoing" })).put("finished", arr(live.filter { it.status == "finished" })))
            .put("authors", JSONArray(accounts.mapNotNull { a -> live.firstOrNull { it.authorId == a.id }?.let { authorJson(a, it) } }))
            .put("genres", JSONArray(genres))
    }

    private fun authorJson(a: Account, n: Novel?) = JSONObject().put("pseudo", a.pseudo).put("display_name", a.displayName)
        .put("book", n?.let { JSONObject().put("slug", it.slug).put("title", it.title) })

    private fun search(c: Call): JSONObject {
        val q = c.q["q"].orEmpty().trim().lowercase()
        val limit = c.q["limit"]?.toIntOrNull() ?: 24
        val books = visible(c.me).filter { n -> q.isNotEmpty() && (n.title.lowercase().contains(q) || n.tags.any { it.contains(q) } ||
            account(n.authorId)?.displayName?.lowercase()?.contains(q) == true) }.take(limit)
        val people = accounts.filter { q.isNotEmpty() && (it.pseudo.lowercase().contains(q) || it.displayName.lowercase().contains(q)) }
        return JSONObject().put("books", JSONArray(books.map { bookJson(it) }))
            .put("people", JSONArray(people.map { a -> authorJson(a, novels.firstOrNull { it.authorId == a.id }) }))
    }

    private fun series(c: Call): JSONObject {
        val books = novels.filter { it.seriesTitle != null && slugify(it.seriesTitle!!) == c.q["id"] }.sortedBy { it.volume }
        val first = books.firstOrNull() ?: throw Fail(404, "Série introuvable.")
        val author = account(first.authorId)
        return JSONObject().put("series", JSONObject().put("slug", c.q["id"]).put("title", first.seriesTitle)
            .put("author_name", author?.displayName).put("author_pseudo", author?.pseudo))
            .put("books", JSONArray(books.map { bookJson(it) }))
    }

    private fun shelf(c: Call): JSONObject {
        val a = user(c)
        val name = if (c.get) c.q["shelf"].orEmpty() else c.body.optString("shelf")
        val ids = a.shelves.getOrPut(name) { mutableListOf() }
        if (!c.get) {
            val slug = c.body.optString("id")
            novel(slug)
            ids.remove(slug)
            if (c.body.optInt("remove") != 1) ids.add(slug)
        }
        return JSONObject().put("ids", JSONArray(ids))
    }

    private fun progressCall(c: Call): JSONObject {
        val a = user(c)
        if (c.get) return JSONObject().put("item", progress["${a.id}:${c.q["id"]}"])
        progress["${a.id}:${c.body.optString("id")}"] = JSONObject(c.body.toString())
        return JSONObject()
    }

    // ───── Talk ─────

    private fun commentJson(m: Comment, me: Account?, author: Int): JSONObject {
        val a = account(m.authorId)
        return JSONObject().put("id", m.id).put("body", m.body).put("created_at", m.at).put("score", m.votes.values.sum())
            .put("likes", m.likes.size).put("my_vote", m.votes[me?.id] ?: 0).put("my_like", me?.id in m.likes)
            .put("is_author", m.authorId == author)
            .put("author", JSONObject().put("pseudo", a?.pseudo).put("display_name", a?.displayName))
            .put("replies", JSONArray(comments.filter { it.parentId == m.id }.map { commentJson(it, me, author) }))
    }

    private fun talkJson(slug: String, ch: Int, me: Account?): JSONObject {
        val n = novel(slug)
        val likes = chapterLikes["$slug:$ch"].orEmpty()
        return JSONObject().put("chapter_id", published(n).getOrNull(ch - 1)?.id ?: 0)
            .put("comments", JSONArray(comments.filter { it.slug == slug && it.ch == ch && it.parentId == 0 }
                .map { commentJson(it, me, n.authorId) }))
            .put("chapter_likes", likes.size).put("my_chapter_like", me?.id in likes).put("can_pin", me?.id == n.authorId)
    }

    private fun comments(c: Call): JSONObject {
        if (c.get) return talkJson(c.q["id"].orEmpty(), c.q["ch"]?.toIntOrNull() ?: 1, c.me)
        val a = user(c)
        val b = c.body
        val target = comments.firstOrNull { it.id == b.optInt("comment_id") }
        when (b.optString("action")) {
            "add" -> {
                if (b.optString("body").isBlank()) throw Fail(422, "Le commentaire est vide.")
                val n = novel(b.optString("id"))
                comments += Comment(id(), n.slug, b.optInt("ch", 1), a.id, b.optString("body").trim(), b.optInt("parent_id"))
                if (n.authorId != a.id) mail(n.authorId, "comment", "${a.displayName} a commenté « ${n.title} ».", "/b/${n.slug}")
            }
            "vote" -> (target ?: throw Fail(404, "Commentaire introuvable.")).votes[a.id] = b.optInt("value").coerceIn(-1, 1)
            "like" -> (target ?: throw Fail(404, "Commentaire introuvable.")).likes.let { if (b.optInt("remove") == 1) it.remove(a.id) else it.add(a.id) }
            "chapter_like" -> chapterLikes.getOrPut("${b.optString("id")}:${b.optInt("ch", 1)}") { mutableSetOf() }
                .let { if (b.optInt("remove") == 1) it.remove(a.id) else it.add(a.id) }
            else -> throw Fail(400, "Action inconnue.")
        }
        val m = target ?: return talkJson(b.optString("id"), b.optInt("ch", 1), a)
        return talkJson(m.slug, m.ch, a)
    }

    // ───── Reviews ─────

    private fun reviewJson(r: Review, me: Account?): JSONObject {
        val a = account(r.authorId)
        val n = novels.firstOrNull { it.slug == r.slug }
        return JSONObject().put("id", r.id).put("body", r.body).put("edited", r.edited).put("created_at", r.createdAt)
            .put("updated_at", r.updatedAt).put("pseudo", a?.pseudo).put("display_name", a?.displayName).put("staff", a?.staff == true)
            .put("mine", me?.id == r.authorId)
            .put("book", n?.let { JSONObject().put("id", it.id).put("slug", it.slug).put("title", it.title)
                .put("author_name", account(it.authorId)?.displayName) })
    }

    private fun reviewsCall(c: Call): JSONObject {
        if (c.get) {
            val limit = c.q["limit"]?.toIntOrNull() ?: 20
            c.q["book"]?.let { slug ->
                return JSONObject().put("items", JSONArray(reviews.filter { it.slug == slug }.reversed().take(limit).map { reviewJson(it, c.me) }))
                    .put("mine", reviews.firstOrNull { it.slug == slug && it.authorId == c.me?.id }?.let { reviewJson(it, c.me) })
            }
            c.q["u"]?.let { u ->
                return JSONObject().put("items", JSONArray(reviews.filter { account(it.authorId)?.pseudo == u }.reversed().take(limit).map { reviewJson(it, c.me) }))
            }
            val cursor = c.q["cursor"]?.toIntOrNull() ?: Int.MAX_VALUE
            val page = reviews.filter { it.id < cursor }.sortedByDescending { it.id }
            val items = page.take(limit)
            return JSONObject().put("items", JSONArray(items.map { reviewJson(it, c.me) }))
                .put("next_cursor", if (page.size > limit) items.last().id else 0)
        }
        val a = user(c)
        val b = c.body
        val own = reviews.firstOrNull { it.id == b.optInt("id") }
        if (b.optString("action") != "create" && own?.authorId != a.id) throw Fail(404, "Avis introuvable.")
        if (b.optString("action") != "delete" && b.optString("body").isBlank()) throw Fail(422, "L'avis est vide.")
        val r = when (b.optString("action")) {
            "create" -> {
                val n = novel(b.optString("book"))
                if (reviews.any { it.slug == n.slug && it.authorId == a.id }) throw Fail(409, "Vous avez déjà donné votre avis.")
                Review(id(), n.slug, a.id, b.optString("body").trim()).also { reviews += it }
            }
            "update" -> own!!.apply { body = b.optString("body").trim(); edited = true; updatedAt = now() }
            "delete" -> { reviews.remove(own); return JSONObject() }
            else -> throw Fail(400, "Action inconnue.")
        }
        return JSONObject().put("item", reviewJson(r, a))
    }

    // ───── Writing ─────

    private fun meta(n: Novel, b: JSONObject) {
        if (b.optString("title").isBlank()) throw Fail(422, "Le titre est requis.")
        n.title = b.optString("title").trim()
        n.synopsis = b.optString("synopsis")
        n.genres = listOf(b.optString("genre"), b.optString("genre2")).filter { it.isNotBlank() }
        n.status = b.optString("status").ifBlank { "ongoing" }
        n.warnings = b.optString("warnings").split(",").filter { it.isNotBlank() }
        n.tags = b.optString("tags").split(",").map { it.trim() }.filter { it.isNotBlank() }
        n.seriesTitle = b.optString("series_title").takeIf { b.optString("series_on") == "1" && it.isNotBlank() }
        n.volume = b.optString("volume").toIntOrNull() ?: 0
        n.fanfic = b.optString("is_fanfic") == "1"
        n.fandom = b.optString("fandom")
        n.disclaimer = b.optString("fanfic_disclaimer") == "1"
        n.sources = b.optString("sources_json").takeIf { it.startsWith("[") }?.let { JSONArray(it) } ?: JSONArray()
        n.comingSoon = b.optString("coming_soon") == "1"
        n.promoOk = b.optString("promo_ok") == "1"
    }

    private fun manuscriptJson(n: Novel) = JSONObject().put("book", bookJson(n))
        .put("chapters", JSONArray(n.parts.mapIndexed { i, p -> partJson(p, i + 1) }))

    private fun manuscript(c: Call): JSONObject {
        if (c.get) return manuscriptJson(own(c, c.q["id"].orEmpty()))
        val b = c.body
        val n = own(c, b.optString("id"))
        val part = n.parts.firstOrNull { it.id == b.optInt("chapter_id") }
        when (b.optString("action")) {
            "meta" -> { meta(n, b); c.bytes?.let { n.cover = it } }
            "chapter" -> {
                if (b.optString("title").isBlank()) throw Fail(422, "Le titre du chapitre est requis.")
                val p = part ?: Part(id(), "", "").also { n.parts += it }
                p.title = b.optString("title").trim(); p.body = b.optString("body"); p.section = b.optString("section").ifBlank { "chapter" }
                p.draft = b.optString("mode") == "draft"
                p.publishAt = b.optString("publish_at").takeIf { b.optString("mode") == "schedule" && it.isNotBlank() }
                if (n.comingSoon && !p.draft && p.publishAt == null) n.comingSoon = false
            }
            "chapter_delete" -> n.parts.remove(part ?: throw Fail(404, "Chapitre introuvable."))
            "chapter_move" -> {
                val i = n.parts.indexOf(part ?: throw Fail(404, "Chapitre introuvable."))
                val j = i + b.optInt("dir").coerceIn(-1, 1)
                if (j in n.parts.indices) n.parts.add(j, n.parts.removeAt(i))
            }
            else -> throw Fail(400, "Action inconnue.")
        }
        return manuscriptJson(n)
    }

    private fun publish(c: Call): JSONObject {
        val a = user(c)
        var slug = slugify(c.body.optString("title"))
        while (novels.any { it.slug == slug }) slug += "-2"
        val n = Novel(id(), slug, "", a.id)
        meta(n, c.body)
        novels += n
        accounts.filter { a.id in it.following }.forEach { mail(it.id, "book", "${a.displayName} publie « ${n.title} ».", "/b/$slug") }
        return JSONObject().put("book", bookJson(n))
    }

    private fun communiques(c: Call): JSONObject {
        val a = user(c)
        val b = c.body
        if (!c.get) when (b.optString("action")) {
            "create" -> {
                if (b.optString("body").isBlank()) throw Fail(422, "Le communiqué est vide.")
                communiques += Communique(id(), a.id, b.optString("body").trim())
            }
            "delete" -> communiques.removeAll { it.id == b.optInt("id") && it.userId == a.id }
            "like" -> {
                val m = communiques.firstOrNull { it.id == b.optInt("id") } ?: throw Fail(404, "Communiqué introuvable.")
                if (b.optInt("remove") == 1) m.likes.remove(a.id) else m.likes.add(a.id)
                return JSONObject().put("likes", m.likes.size).put("my_like", a.id in m.likes)
            }
            else -> throw Fail(400, "Action inconnue.")
        }
        return JSONObject().put("items", communiqueList(a.id, a))
    }

    private fun communiqueList(userId: Int, me: Account?) = JSONArray(communiques.filter { it.userId == userId }.reversed().map {
        JSONObject().put("id", it.id).put("body", it.body).put("created_at", it.at).put("likes", it.likes.size).put("my_like", me?.id in it.likes)
    })

    private fun stats(a: Account): JSONObject {
        val mine = novels.filter { it.authorId == a.id }
        val myReads = reads.filter { r -> mine.any { it.slug == r.optString("id") } }
        val parts = mine.flatMap { it.parts }
        return JSONObject()
            .put("pulse", JSONObject().put("parts", parts.size).put("published", mine.sumOf { published(it).size })
                .put("drafts", parts.count { it.draft }).put("scheduled", parts.count { !it.draft && it.publishAt != null && it.publishAt!! > now() }))
            .put("books", JSONArray(mine.map { n ->
                val pub = published(n).sumOf { words(it.body) }
                val sched = n.parts.filter { !it.draft && it.publishAt != null && it.publishAt!! > now() }.sumOf { words(it.body) }
                JSONObject().put("slug", n.slug).put("title", n.title).put("chapters", n.parts.size).put("words_published", pub)
                    .put("words_scheduled", sched).put("words_total", n.parts.sumOf { words(it.body) })
                    .put("reader_words", myReads.filter { it.optString("id") == n.slug }.sumOf { it.optInt("words") })
                    .put("page_views", n.views).put("page_views_7d", n.views).put("status", n.status)
            }))
            .put("scheduled", JSONArray(mine.flatMap { n -> n.parts.filter { !it.draft && it.publishAt != null && it.publishAt!! > now() }
                .map { JSONObject().put("id", it.id).put("slug", n.slug).put("book_title", n.title).put("title", it.title).put("publish_at", it.publishAt) } }))
            .put("stats", JSONObject().put("words_written", parts.sumOf { words(it.body) })
                .put("words_read", reads.filter { it.optInt("user") == a.id }.sumOf { it.optInt("words") })
                .put("words_read_by_others", myReads.filter { it.optInt("user") != a.id }.sumOf { it.optInt("words") }))
            .put("views", JSONArray(listOf(JSONObject().put("d", LocalDate.now().toString()).put("n", mine.sumOf { it.views }))))
            .put("chapter_reads", JSONArray(mine.flatMap { n -> published(n).mapIndexed { i, p -> chapterReads(n, i + 1, p) } }))
    }

    private fun goals(c: Call): JSONObject {
        val a = user(c)
        if (!c.get) c.body.keys().forEach { k -> a.goals.put(k.removePrefix("goal_"), c.body.optInt(k)) }
        val today = LocalDate.now().toString()
        val weekStart = LocalDate.now().minusDays(6).toString()
        val mineRead = reads.filter { it.optInt("user") == a.id }
        fun since(d: String) = mineRead.filter { it.optString("at") >= d }
        val year = LocalDate.now().year
        return JSONObject().put("year", year).put("goals", a.goals)
            .put("read", JSONObject().put("day_words", since(today).sumOf { it.optInt("words") })
                .put("week_words", since(weekStart).sumOf { it.optInt("words") })
                .put("day_chapters", since(today).size).put("week_chapters", since(weekStart).size)
                .put("year_books", mineRead.filter { it.optInt("full") == 1 }.map { it.optString("id") }.toSet().size))
            .put("write", JSONObject().put("day_words", 0).put("week_words", 0)
                .put("year_parts", novels.filter { it.authorId == a.id }.sumOf { it.parts.size })
                .put("year_books", novels.count { it.authorId == a.id }))
    }

    private fun sources(c: Call): JSONObject {
        c.q["qid"]?.let { qid -> return JSONObject().put("item", sourceWorks.firstOrNull { it.optString("qid") == qid } ?: JSONObject()) }
        val q = c.q["q"].orEmpty().lowercase()
        return JSONObject().put("items", JSONArray(sourceWorks.filter { q.isNotBlank() && it.optString("title").lowercase().contains(q) }))
    }

    // ───── People ─────

    private fun profile(c: Call): JSONObject {
        val a = accounts.firstOrNull { it.pseudo == c.q["u"] } ?: throw Fail(404, "Profil introuvable.")
        val me = c.me
        val owner = me?.id == a.id
        fun shelf(name: String) = JSONArray(a.shelves[name].orEmpty().mapNotNull { s -> novels.firstOrNull { it.slug == s } }.map { bookJson(it) })
        val written = novels.filter { it.authorId == a.id && (owner || it.isPublic) }
        return JSONObject().put("profile", userJson(a)).put("owner", owner)
            .put("followers", accounts.count { a.id in it.following }).put("following", a.following.size)
            .put("is_following", me != null && a.id in me.following).put("is_blocked", me != null && a.id in me.blocked)
            .put("written", JSONArray(written.filter { !it.comingSoon }.map { bookJson(it) }))
            .put("recent", JSONArray(progress.filterKeys { it.startsWith("${a.id}:") }.values
                .mapNotNull { p -> novels.firstOrNull { it.slug == p.optString("id") } }.map { bookJson(it) }))
            .put("favorites", shelf("favorites")).put("later", shelf("later"))
            .put("soon", written.firstOrNull { it.comingSoon }?.let { bookJson(it) })
            .put("library", JSONArray(entries.filter { it.optInt("user") == a.id }.map { e ->
                JSONObject(works.first { it.optInt("id") == e.optInt("work_id") }.toString())
                    .put("is_favorite", e.optBoolean("is_favorite")).put("read_count", 1)
            }))
            .put("communiques", communiqueList(a.id, me))
    }

    private fun relation(c: Call, set: MutableSet<Int>, key: String): JSONObject {
        val a = user(c)
        val other = accounts.firstOrNull { it.pseudo == c.body.optString("pseudo") } ?: throw Fail(404, "Profil introuvable.")
        if (other.id == a.id) throw Fail(422, "C'est vous.")
        if (c.body.optInt("remove") == 1) set.remove(other.id) else if (set.add(other.id) && key == "following") {
            mail(other.id, "follow", "${a.displayName} vous suit.", "/u/${a.pseudo}")
        }
        return JSONObject().put(key, other.id in set)
    }

    private fun notifications(c: Call): JSONObject {
        val a = user(c)
        if (!c.get) notes.filter { it.userId == a.id && (c.body.optInt("id") == 0 || it.id == c.body.optInt("id")) }.forEach { it.read = true }
        val mine = notes.filter { it.userId == a.id }.reversed()
        return JSONObject().put("unread", mine.count { !it.read }).put("items", JSONArray(mine.map {
            JSONObject().put("id", it.id).put("kind", it.kind).put("body", it.body).put("link", it.link)
                .put("read_at", if (it.read) it.at else null).put("created_at", it.at)
        }))
    }

    private fun announcementsCall(c: Call): JSONObject {
        if (!c.get) {
            if (!user(c).staff) throw Fail(403, "Réservé à l'équipe.")
            if (c.body.optString("title").isBlank() || c.body.optString("body").isBlank()) throw Fail(422, "Titre et texte requis.")
            announcements += JSONObject().put("id", id()).put("title", c.body.optString("title").trim())
                .put("body", c.body.optString("body").trim()).put("created_at", now())
            accounts.forEach { mail(it.id, "announce", c.body.optString("title").trim(), "/annonces") }
        }
        return JSONObject().put("items", JSONArray(announcements.reversed()))
    }

    // ───── Reading log ─────

    private fun entryJson(e: JSONObject) = JSONObject(e.toString()).put("work", works.firstOrNull { it.optInt("id") == e.optInt("work_id") })

    private fun entriesFor(a: Account, workId: Int? = null) = JSONArray(entries.filter { it.optInt("user") == a.id && (workId == null || it.optInt("work_id") == workId) }
        .sortedByDescending { it.optInt("id") }.map { entryJson(it) })

    private fun fillEntry(e: JSONObject, b: JSONObject) {
        val today = LocalDate.now()
        e.put("is_favorite", b.optInt("is_favorite") == 1).put("media_type", b.opt("media_type"))
            .put("rating", b.opt("rating")).put("review", b.optString("review"))
        if (b.optInt("today") == 1) e.put("read_year", today.year).put("read_month", today.monthValue).put("read_day", today.dayOfMonth)
        else e.put("read_year", b.opt("read_year")).put("read_month", b.opt("read_month")).put("read_day", b.opt("read_day"))
    }

    private fun resolveWork(w: JSONObject): JSONObject {
        if (w.optString("title").isBlank()) throw Fail(422, "Livre invalide.")
        return works.firstOrNull { it.optInt("id") == w.optInt("id") && w.optInt("id") > 0 }
            ?: works.firstOrNull { it.optString("source") == w.optString("source") && it.optString("source_id") == w.optString("source_id") && w.optString("source_id").isNotBlank() }
            ?: JSONObject(w.toString()).put("id", id()).also { works += it }
    }

    private fun library(c: Call): JSONObject {
        val a = user(c)
        val b = c.body
        if (c.get) return when (c.q["action"]) {
            "search" -> {
                val q = c.q["q"].orEmpty().lowercase()
                val own = novels.filter { it.isPublic && it.title.lowercase().contains(q) }.map {
                    JSONObject().put("title", it.title).put("authors", account(it.authorId)?.displayName).put("media_type", "book")
                        .put("source", "welrorel").put("source_id", it.slug).put("welrorel_slug", it.slug)
                }
                JSONObject().put("items", JSONArray(works.filter { it.optString("title").lowercase().contains(q) || it.optString("authors").lowercase().contains(q) } + own))
            }
            "work" -> {
                val w = works.firstOrNull { it.optInt("id") == c.q["id"]?.toIntOrNull() } ?: throw Fail(404, "Livre introuvable.")
                JSONObject().put("work", w).put("entries", entriesFor(a, w.optInt("id")))
            }
            else -> JSONObject().put("entries", JSONArray(entriesFor(a).let { l -> (0 until l.length()).map { l.get(it) } }
                .take(c.q["limit"]?.toIntOrNull() ?: 40)))
        }
        return when (b.optString("action")) {
            "resolve" -> resolveWork(b.getJSONObject("work")).let { w -> JSONObject().put("work", w).put("entries", entriesFor(a, w.optInt("id"))) }
            "add" -> {
                val w = resolveWork(b.getJSONObject("work"))
                val e = JSONObject().put("id", id()).put("user", a.id).put("work_id", w.optInt("id"))
                fillEntry(e, b)
                entries += e
                JSONObject().put("entry", entryJson(e))
            }
            "update" -> {
                val e = entries.firstOrNull { it.optInt("id") == b.optInt("id") && it.optInt("user") == a.id } ?: throw Fail(404, "Entrée introuvable.")
                fillEntry(e, b)
                JSONObject().put("entry", entryJson(e))
            }
            "delete" -> {
                if (!entries.removeAll { it.optInt("id") == b.optInt("id") && it.optInt("user") == a.id }) throw Fail(404, "Entrée introuvable.")
                JSONObject()
            }
            else -> throw Fail(400, "Action inconnue.")
        }
    }

    // ───── Support desk ─────

    private fun support(c: Call): JSONObject {
        val a = user(c)
        if (!a.staff) throw Fail(403, "Réservé à l'équipe.")
        val b = c.body
        if (!c.get) {
            val target = b.optString("target")
            when (b.optString("action")) {
                "dismiss" -> reports.removeAll { it.optString("kind") == b.optString("kind") && it.optString("target") == target }
                "delete_comment" -> { comments.removeAll { it.id.toString() == target }; reports.removeAll { it.optString("target") == target } }
                "delete_book" -> { novels.removeAll { it.slug == target }; reports.removeAll { it.optString("target") == target } }
                "close_feedback" -> feedback.removeAll { it.optInt("id") == b.optInt("id") }
                "grant_staff" -> (accounts.firstOrNull { it.pseudo == b.optString("pseudo") } ?: throw Fail(404, "Profil introuvable.")).staff = true
                "set_app_notes" -> { appNotes.put("android", b.optString("android_note")); appNotes.put("writer", b.optString("writer_note")) }
                "featured", "staff_pick", "promo_ok" -> novel(target).let { n ->
                    val on = b.optInt("on") == 1
                    when (b.optString("action")) { "featured" -> n.featured = on; "staff_pick" -> n.staffPick = on; else -> n.promoOk = on }
                }
                "draw_promo" -> novels.filter { it.promoOk }.randomOrNull()?.let { appNotes.put("draw", it.slug) } ?: throw Fail(422, "Le chapeau est vide.")
                else -> throw Fail(400, "Action inconnue.")
            }
            supportLog += JSONObject().put("kind", b.optString("kind")).put("target", target).put("action", b.optString("action"))
                .put("action_label", b.optString("action")).put("staff", a.pseudo).put("created_at", now())
        }
        fun reported(kind: String) = reports.filter { it.optString("kind") == kind }.groupBy { it.optString("target") }
        fun promo(n: Novel) = JSONObject().put("slug", n.slug).put("title", n.title).put("author", account(n.authorId)?.displayName)
        return JSONObject()
            .put("comments", JSONArray(reported("comment").map { (t, r) ->
                val m = comments.firstOrNull { it.id.toString() == t }
                val n = novels.firstOrNull { it.slug == m?.slug }
                JSONObject().put("target", t).put("count", r.size).put("reasons", JSONArray(r.map { it.optString("reason") }))
                    .put("missing", m == null).put("body", m?.body).put("author", account(m?.authorId ?: 0)?.displayName)
                    .put("author_pseudo", account(m?.authorId ?: 0)?.pseudo).put("book_title", n?.title).put("book_slug", n?.slug)
            }))
            .put("profiles", JSONArray(reported("profile").map { (t, r) ->
                val p = accounts.firstOrNull { it.pseudo == t }
                JSONObject().put("target", t).put("pseudo", t).put("display_name", p?.displayName).put("count", r.size)
                    .put("reasons", JSONArray(r.map { it.optString("reason") })).put("missing", p == null)
            }))
            .put("books", JSONArray(reported("book").map { (t, r) ->
                val n = novels.firstOrNull { it.slug == t }
                JSONObject().put("target", t).put("slug", t).put("title", n?.title).put("author", n?.let { account(it.authorId)?.displayName })
                    .put("count", r.size).put("reasons", JSONArray(r.map { it.optString("reason") })).put("missing", n == null)
            }))
            .put("feedback", JSONArray(feedback.map { f ->
                val u = account(f.optInt("user"))
                JSONObject(f.toString()).put("kind_label", f.optString("kind")).put("pseudo", u?.pseudo).put("display_name", u?.displayName)
            }))
            .put("log", JSONArray(supportLog.reversed()))
            .put("team", JSONArray(accounts.filter { it.staff }.map { JSONObject().put("pseudo", it.pseudo).put("display_name", it.displayName) }))
            .put("rayons", JSONArray(novels.map { promo(it).put("featured", it.featured).put("staff_pick", it.staffPick).put("promo_ok", it.promoOk) }))
            .put("app_notes", appNotes)
            .put("people", JSONObject().put("total", accounts.size).put("today", 0).put("week", 0).put("month", 0)
                .put("recent", JSONArray(accounts.reversed().take(5).map { JSONObject().put("pseudo", it.pseudo).put("display_name", it.displayName) })))
            .put("promo", JSONArray(novels.filter { it.promoOk }.map { promo(it) }))
            .put("promo_draw", novels.firstOrNull { it.slug == appNotes.optString("draw") }?.let { promo(it).put("at", now()) })
            .put("me", a.pseudo)
    }

    companion object {
        /** Root that signs every stub's certificate; trust() makes the JVM's default trust store hold it. */
        val root: HeldCertificate by lazy {
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Stub root").build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", ca.certificate) }
            val file = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stubpass".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stubpass")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            ca
        }

        /** Call before the app builds its HTTP client (before the Application starts). */
        fun trust() { root }

        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}
