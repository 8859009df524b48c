// This is a stand-in for the app's backend, which can't be had here.
// In-memory HTTP API (JDK HttpServer + kotlinx.serialization.json) for the endpoints the app calls;
// state is seeded from a JSON data file and changed by requests.
package com.eldalix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

data class PushSub(val token: String, val platform: String, val app: String, val deviceId: String, val loggedIn: Boolean)

/** Becomes {"success":false,"message":...} with [status]. */
private class ApiError(val status: Int, msg: String) : RuntimeException(msg)

class ApiStubServer(private val dataFile: File) {
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private lateinit var st: StubState
    private val random = SecureRandom()

    /** When true every request answers 503. Cleared by [reset]. */
    @Volatile var down: Boolean = false

    val port: Int get() = server?.address?.port ?: throw IllegalStateException("server not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): ApiStubServer {
        check(server == null) { "already started" }
        synchronized(lock) { st = StubState.load(dataFile) }
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = ex
        s.start()
        server = s; executor = ex
        return this
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    fun reset() {
        synchronized(lock) { st = StubState.load(dataFile) }
        down = false
    }

    // Inspectable state (snapshots)
    val resetCodes: Map<String, String> get() = synchronized(lock) { TreeMap(st.codes) }
    val downloadCounts: Map<String, Int> get() = synchronized(lock) { LinkedHashMap(st.downloads) }
    val pushSubscriptions: List<PushSub> get() = synchronized(lock) { st.pushes.toList() }
    val heartbeats: Map<String, Long> get() = synchronized(lock) { LinkedHashMap(st.beats) }

    fun libraryOf(email: String): Pair<List<String>, List<String>> = synchronized(lock) {
        st.users[email.trim()]?.let { st.library[it.id] } ?: (emptyList<String>() to emptyList<String>())
    }

    fun setSiteConfig(json: String) {
        val o = Json.parseToJsonElement(json) as? JsonObject ?: throw IllegalArgumentException("not a JSON object")
        synchronized(lock) { st.siteConfig = o }
    }

    /** A null [updateUrl] means the stub's own generated file. */
    fun setUpdateInfo(latestVersionCode: Int, latestVersionName: String = "", updateUrl: String? = null) {
        synchronized(lock) { st.updateCode = latestVersionCode; st.updateName = latestVersionName; st.updateUrl = updateUrl }
    }

    /** Missing _id or createdAt are filled in (createdAt = now). */
    fun addAnnouncement(json: String) {
        val o = Json.parseToJsonElement(json) as? JsonObject ?: throw IllegalArgumentException("not a JSON object")
        synchronized(lock) {
            val extra = mutableMapOf<String, JsonElement>()
            if (o.str("_id").isNullOrBlank()) extra["_id"] = JsonPrimitive("a-" + token().take(8))
            if (o.str("createdAt").isNullOrBlank()) extra["createdAt"] = JsonPrimitive(now())
            st.announcements.add(JsonObject(o + extra))
        }
    }

    // HTTP plumbing
    private class Req(val query: Map<String, String>, private val text: String, val auth: String?, val args: List<String>) {
        val body: JsonObject by lazy {
            if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: throw ApiError(400, "Invalid JSON body")
        }
    }

    /** pattern: path segments, "*" matches any one segment and is passed on in Req.args. */
    private class Route(val method: String, pattern: String, val handler: (Req) -> JsonElement) {
        val parts = pattern.split('/')
        fun match(seg: List<String>): List<String>? =
            if (seg.size != parts.size || parts.indices.any { parts[it] != "*" && parts[it] != seg[it] }) null
            else parts.indices.filter { parts[it] == "*" }.map { seg[it] }
    }

    private fun handle(ex: HttpExchange) {
        try {
            if (down) throw ApiError(503, "Service unavailable")
            val method = ex.requestMethod.uppercase()
            val seg = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { dec(it.replace("+", "%2B")) }
            if (seg == listOf("files", "app-update.apk") && method == "GET") return serveApk(ex)
            if (seg.firstOrNull() == "hls" && method == "GET") return serveHls(ex, seg)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val matching = routes.filter { it.match(seg) != null }
            val route = matching.firstOrNull { it.method == method }
                ?: throw if (matching.isEmpty()) ApiError(404, "Not found") else ApiError(405, "Method not allowed")
            val req = Req(parseQuery(ex.requestURI.rawQuery), text, ex.requestHeaders.getFirst("Authorization"), route.match(seg)!!)
            send(ex, 200, synchronized(lock) { route.handler(req) })
        } catch (e: ApiError) {
            send(ex, e.status, fail(e.message ?: "Error"))
        } catch (e: Exception) {
            send(ex, 500, fail("Internal error: ${e.message}"))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: JsonElement) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong()); ex.responseBody.write(bytes)
    }

    private fun serveApk(ex: HttpExchange) {
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"app-update.apk\"")
        ex.sendResponseHeaders(200, APK.size.toLong()); ex.responseBody.write(APK)
    }

    /** The stream files beside the data file (hls/...), standing in for the video host. */
    private fun serveHls(ex: HttpExchange, seg: List<String>) {
        val f = File(dataFile.absoluteFile.parentFile, seg.joinToString("/")).takeIf { it.isFile } ?: throw ApiError(404, "Not found")
        val bytes = f.readBytes()
        ex.responseHeaders.set("Content-Type", if (f.extension == "m3u8") "application/vnd.apple.mpegurl" else "video/mp2t")
        ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes)
    }

    private val routes: List<Route> = buildList<Route> {
        fun on(method: String, path: String, handler: (Req) -> JsonElement) = add(Route(method, path, handler))
        on("POST", "auth/register", ::register)
        on("POST", "auth/login", ::login)
        on("GET", "auth/me") { r -> ok { put("user", userJson(user(r))) } }
        on("POST", "auth/forgot-password", ::forgotPassword)
        on("POST", "auth/reset-password", ::resetPassword)
        on("PUT", "user/profile", ::updateProfile)
        on("PUT", "user/password", ::changePassword)
        for ((path, kind) in listOf("movies" to "movie", "tvshows" to "tv")) {
            on("GET", path) { r -> list(r, kind) }
            on("GET", "$path/*") { r -> render(title(kind, r.args[0]), optUser(r)) }
            on("GET", "filters/$path") { filters(kind) }
            on("GET", "$path/*/reviews") { r -> ok { put("reviews", reviewsJson(title(kind, r.args[0]))) } }
            on("POST", "$path/*/rate") { r -> rate(r, kind) }
        }
        on("GET", "tvshows/*/episodes") { r ->
            title("tv", r.args[0])
            JsonArray(st.episodes[r.args[0]].orEmpty().sortedWith(compareBy<JsonObject>({ it.int("season") }, { it.int("episode") })))
        }
        on("POST", "me/watchlist/sync", ::syncWatchlist)
        on("GET", "me/library") { r ->
            val (m, t) = st.library[user(r).id] ?: (emptyList<String>() to emptyList<String>())
            ok { put("watchlistMovieIds", strArr(m)); put("watchlistTvIds", strArr(t)) }
        }
        on("GET", "me/subscription-chat") { r -> chatJson(chatOf(user(r)), markRead = true) }
        on("POST", "me/subscription-chat") { r ->
            val c = chatOf(user(r))
            val msg = r.body.str("message")?.trim().orEmpty()
            if (msg.isEmpty()) throw ApiError(400, "Message is required")
            c.messages.add("user" to msg)
            chatJson(c, markRead = false)
        }
        on("GET", "api/announcements", ::announcements)
        on("POST", "api/app/heartbeat", ::heartbeat)
        on("POST", "download", ::download)
        on("POST", "api/mobile-push/subscribe", ::subscribePush)
        on("GET", "site-config") { ok { put("config", st.siteConfig) } }
        on("GET", "app/update") {
            buildJsonObject {
                put("latestVersionCode", st.updateCode); put("latestVersionName", st.updateName)
                put("updateUrl", st.updateUrl ?: "$baseUrl/files/app-update.apk"); put("releaseNotes", st.releaseNotes)
            }
        }
    }

    // Auth and account
    private fun register(r: Req): JsonElement {
        val name = r.body.str("name")?.trim().orEmpty()
        val email = r.body.str("email")?.trim().orEmpty()
        val password = r.body.str("password").orEmpty()
        if (name.isEmpty() || email.isEmpty() || password.isBlank()) throw ApiError(400, "Name, email and password are required")
        if (st.users.containsKey(email)) throw ApiError(409, "Email is already registered")
        val u = User("u${st.nextUserId++}", name, email, r.body.str("mobile")?.trim().orEmpty(), password, null, accountJson(JsonObject(emptyMap())))
        st.users[email] = u
        return session(u)
    }

    private fun login(r: Req): JsonElement {
        val u = st.users[r.body.str("email")?.trim().orEmpty()]
        if (u == null || u.password != r.body.str("password")) throw ApiError(401, "Invalid email or password")
        return session(u)
    }

    private fun session(u: User): JsonElement {
        val t = token()
        st.tokens[t] = u.email
        return ok { put("token", t); put("user", userJson(u)) }
    }

    private fun user(r: Req): User {
        val h = r.auth?.trim().orEmpty()
        if (!h.startsWith("Bearer ", ignoreCase = true)) throw ApiError(401, "Authentication required")
        return st.tokens[h.substring(7).trim()]?.let { st.users[it] } ?: throw ApiError(401, "Invalid or expired token")
    }

    private fun optUser(r: Req): User? = try { user(r) } catch (e: ApiError) { null }

    private fun updateProfile(r: Req): JsonElement {
        val u = user(r)
        val name = r.body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "Name is required")
        u.name = name
        u.mobile = r.body.str("mobile")?.trim().orEmpty()
        r.body.str("avatar")?.let { u.avatar = it.trim().ifEmpty { null } } // absent avatar: unchanged
        return ok { put("user", userJson(u)); put("message", "Profile updated") }
    }

    private fun changePassword(r: Req): JsonElement {
        val u = user(r)
        if (r.body.str("currentPassword") != u.password) throw ApiError(400, "Current password is incorrect")
        u.password = newPassword(r.body.str("newPassword"))
        return ok { put("message", "Password updated") }
    }

    private fun newPassword(p: String?): String =
        p?.takeIf { it.isNotBlank() && it.length >= 6 } ?: throw ApiError(400, "Password must be at least 6 characters")

    private fun forgotPassword(r: Req): JsonElement {
        val email = r.body.str("email")?.trim().orEmpty()
        if (email.isEmpty()) throw ApiError(400, "Email is required")
        val u = st.users[email] ?: throw ApiError(404, "No account with that email")
        val code = "%06d".format(random.nextInt(1_000_000))
        st.codes[u.email] = code
        println("[stub] password reset code for $email: $code")
        return ok { put("message", "A reset code has been sent to $email.") }
    }

    private fun resetPassword(r: Req): JsonElement {
        val email = r.body.str("email")?.trim().orEmpty()
        val otp = r.body.str("otp")?.trim().orEmpty()
        val u = st.users[email]
        if (u == null || otp.isEmpty() || st.codes[email] != otp) throw ApiError(400, "Invalid or expired code")
        u.password = newPassword(r.body.str("password"))
        st.codes.remove(email)
        return ok { put("message", "Your password has been reset. You can log in now.") }
    }

    // Catalog
    private fun title(kind: String, id: String): Title =
        st.titles(kind)[id] ?: throw ApiError(404, if (kind == "tv") "TV show not found" else "Movie not found")

    private fun list(r: Req, kind: String): JsonElement {
        val q = r.query.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }
        val text = q["q"]?.lowercase()
        val found = st.titles(kind).values.filter { t ->
            // A search term matches the title or one of the genres (Discover searches by genre).
            (text == null || t.data.str("title").orEmpty().lowercase().contains(text) ||
                t.data.strs("genres").any { it.equals(text, ignoreCase = true) }) &&
                (q["genre"] == null || t.data.strs("genres").any { it.equals(q["genre"], ignoreCase = true) }) &&
                (q["year"] == null || t.data.int("year")?.toString() == q["year"]) &&
                (q["language"] == null || t.data.str("language").equals(q["language"], ignoreCase = true))
        }
        val items = when (q["sort"]?.lowercase()) { // stable sorts: ties keep data-file order
            "oldest" -> found.sortedBy { it.data.int("year") ?: Int.MAX_VALUE }
            "title" -> found.sortedBy { it.data.str("title").orEmpty().lowercase() }
            "rating" -> found.sortedByDescending { it.average() }
            else -> found.sortedByDescending { it.data.int("year") ?: Int.MIN_VALUE }
        }
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 }?.coerceAtMost(1000) ?: 20
        val from = minOf((page - 1).toLong() * limit, Int.MAX_VALUE.toLong()).toInt()
        val u = optUser(r)
        return buildJsonObject {
            put("page", page); put("limit", limit); put("total", items.size)
            put("items", JsonArray(items.drop(from).take(limit).map { render(it, u) }))
        }
    }

    private fun render(t: Title, u: User?): JsonObject = buildJsonObject {
        t.data.forEach { (k, v) -> put(k, v) }
        for (k in listOf("poster", "watchLink")) t.data.str(k)?.takeIf { it.startsWith("/") }?.let { put(k, baseUrl + it) }
        if (t.data.str("slug") == null) put("slug", t.data.str("title").orEmpty().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))
        put("averageRating", t.average()); put("totalRatings", t.count())
        if (t.kind == "tv") st.episodes[t.id]?.let { eps -> put("seasons", eps.mapNotNull { it.int("season") }.distinct().size) }
        u?.let { usr -> t.reviews.firstOrNull { it.owner == usr.id } }?.let { put("userRating", it.rating) }
    }

    private fun filters(kind: String): JsonElement {
        val ts = st.titles(kind).values
        fun uniq(l: List<String>) = strArr(l.filter { it.isNotBlank() }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER))
        return buildJsonObject {
            put("genres", uniq(ts.flatMap { it.data.strs("genres") }))
            put("years", JsonArray(ts.mapNotNull { it.data.int("year") }.distinct().sortedDescending().map { JsonPrimitive(it) }))
            put("languages", uniq(ts.mapNotNull { it.data.str("language") }))
        }
    }

    private fun reviewsJson(t: Title) = JsonArray(
        t.reviews.withIndex()
            .sortedWith(compareByDescending<IndexedValue<Review>> { instant(it.value.createdAt) }.thenByDescending { it.index })
            .map { (_, v) -> buildJsonObject { put("userName", v.userName); put("rating", v.rating); put("comment", v.comment); put("createdAt", v.createdAt) } },
    )

    private fun rate(r: Req, kind: String): JsonElement {
        val u = user(r)
        val t = title(kind, r.args[0])
        val rating = (r.body["rating"] as? JsonPrimitive)?.intOrNull
        if (rating == null || rating !in 1..5) throw ApiError(400, "Rating must be between 1 and 5")
        t.reviews.removeAll { it.owner == u.id }
        t.reviews.add(Review(u.id, u.name, rating, r.body.str("comment")?.trim().orEmpty(), now()))
        return ok {
            put("message", "Thanks for your rating"); put("reviews", reviewsJson(t))
            put("averageRating", t.average()); put("totalRatings", t.count())
        }
    }

    // Per-user data
    private fun syncWatchlist(r: Req): JsonElement {
        val u = user(r)
        fun ids(k: String): List<String> {
            val arr = r.body[k] ?: return emptyList()
            if (arr !is JsonArray) throw ApiError(400, "$k must be an array")
            return arr.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim() }.filter { it.isNotEmpty() }.distinct()
        }
        st.library[u.id] = ids("movieIds") to ids("tvIds")
        return ok {}
    }

    private fun chatOf(u: User) = st.chats.getOrPut(u.id) { Chat(st.greeting.map { "admin" to it }.toMutableList()) }

    /** unreadForUser = admin messages not yet delivered by a GET; only a GET marks them read. */
    private fun chatJson(c: Chat, markRead: Boolean): JsonElement {
        val admin = c.messages.count { it.first == "admin" }
        val unread = (admin - c.adminSeen).coerceAtLeast(0)
        if (markRead) c.adminSeen = admin
        return ok {
            put("messages", JsonArray(c.messages.map { (role, m) -> buildJsonObject { put("senderRole", role); put("message", m) } }))
            put("unreadForUser", unread)
        }
    }

    // Misc public endpoints
    private fun announcements(r: Req): JsonElement {
        val limit = r.query["limit"]?.trim()?.toIntOrNull()?.takeIf { it >= 0 } ?: 30
        val items = st.announcements.withIndex()
            .sortedWith(compareByDescending<IndexedValue<JsonObject>> { instant(it.value.str("createdAt")) }.thenByDescending { it.index })
            .take(limit).map { it.value }
        return ok { put("items", JsonArray(items)) }
    }

    private fun heartbeat(r: Req): JsonElement {
        val id = r.body.str("deviceId")?.trim().orEmpty()
        if (id.isEmpty()) throw ApiError(400, "deviceId is required")
        val now = System.currentTimeMillis()
        st.beats[id] = now
        return ok { put("activeNow", st.beats.values.count { now - it <= 5 * 60_000L }) }
    }

    private fun download(r: Req): JsonElement {
        val type = r.body.str("type")?.trim()?.lowercase().orEmpty()
        val id = r.body.str("id")?.trim().orEmpty()
        if (type != "movie" && type != "tv") throw ApiError(400, "type must be movie or tv")
        title(type, id)
        val n = (st.downloads["$type:$id"] ?: 0) + 1
        st.downloads["$type:$id"] = n
        return ok { put("downloads", n) }
    }

    private fun subscribePush(r: Req): JsonElement {
        val b = r.body
        val tok = b.str("token")?.trim().orEmpty()
        if (tok.isEmpty()) throw ApiError(400, "token is required")
        val sub = PushSub(tok, b.str("platform") ?: "android", b.str("app") ?: "eldalix", b.str("deviceId")?.trim().orEmpty(), b.bool("loggedIn") ?: false)
        st.pushes.removeAll { if (sub.deviceId.isNotEmpty()) it.deviceId == sub.deviceId else it.token == sub.token }
        st.pushes.add(sub)
        return ok { put("topic", "all"); put("message", "Subscribed to push notifications") }
    }

    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); put("email", u.email); put("mobile", u.mobile); put("avatar", u.avatar)
        u.account.forEach { (k, v) -> put(k, v) }
    }

    private companion object {
        /** 200 KB of deterministic bytes standing in for an update package. */
        val APK: ByteArray = ByteArray(200 * 1024) { i -> ((i * 131 + (i ushr 8) * 7 + 17) and 0xFF).toByte() }
            .also { "PK\u0003\u0004".forEachIndexed { i, c -> it[i] = c.code.toByte() } }
    }
}

// State
/** account: role, accountStatus, entitlements and subscription, fixed at creation. */
private class User(val id: String, var name: String, val email: String, var mobile: String, var password: String, var avatar: String?, val account: JsonObject)

/** Account fields from a data-file user entry (adFree, accessReason, plan, status, ...); {} gives a new free user. */
private fun accountJson(o: JsonObject) = buildJsonObject {
    val adFree = o.bool("adFree") ?: false
    val reason = o.str("accessReason") ?: if (adFree) "manual" else ""
    put("role", o.str("role") ?: "user"); put("accountStatus", o.str("accountStatus") ?: "active")
    putJsonObject("entitlements") { put("adFree", adFree); put("manualAdFree", adFree && reason == "manual"); put("accessReason", reason) }
    putJsonObject("subscription") {
        put("status", o.str("status") ?: if (adFree) "active" else "none"); put("plan", o.str("plan") ?: "free-member")
        put("trialActive", o.bool("trialActive") ?: false); put("promptUpgrade", o.bool("promptUpgrade") ?: false)
    }
}

/** owner = author's user id; seeded reviews have owner "" and are already counted in the seeded base. */
private class Review(val owner: String, val userName: String, val rating: Int, val comment: String, val createdAt: String)

/** baseAvg/baseCount: the data file's averageRating/totalRatings; ratings made through the API are added on top. */
private class Title(val kind: String, val id: String, val data: JsonObject, private val baseAvg: Double, private val baseCount: Int) {
    val reviews = mutableListOf<Review>()
    private val own get() = reviews.filter { it.owner.isNotEmpty() }
    fun count(): Int = baseCount + own.size
    fun average(): Double {
        val n = count()
        return if (n == 0) 0.0 else Math.round((baseAvg * baseCount + own.sumOf { it.rating }) / n * 10) / 10.0
    }
}

private class Chat(val messages: MutableList<Pair<String, String>>, var adminSeen: Int = 0)

private class StubState {
    val users = TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER)
    val tokens = HashMap<String, String>()
    var nextUserId = 1
    val movies = LinkedHashMap<String, Title>()
    val tvshows = LinkedHashMap<String, Title>()
    val episodes = HashMap<String, List<JsonObject>>()
    val codes = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
    val downloads = LinkedHashMap<String, Int>()
    val pushes = mutableListOf<PushSub>()
    val beats = LinkedHashMap<String, Long>()
    val library = HashMap<String, Pair<List<String>, List<String>>>()
    val chats = HashMap<String, Chat>()
    var greeting: List<String> = emptyList()
    val announcements = mutableListOf<JsonObject>()
    var siteConfig = JsonObject(emptyMap())
    var updateCode = 1
    var updateName = ""
    var updateUrl: String? = null
    var releaseNotes = ""

    fun titles(kind: String) = if (kind == "tv") tvshows else movies

    companion object {
        fun load(file: File): StubState = StubState().apply {
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            root["users"]?.jsonArray?.forEach { e ->
                val o = e.jsonObject
                val email = o.str("email") ?: return@forEach
                users[email] = User("u${nextUserId++}", o.str("name") ?: "Member", email, o.str("mobile").orEmpty(),
                    o.str("password").orEmpty(), o.str("avatar"), accountJson(o))
            }
            // Entries are merged over "<kind>Defaults" templates ({id}, {num} = digits of the id).
            for ((kind, key) in listOf("movie" to "movies", "tv" to "tvshows")) {
                val defaults = root["${kind}Defaults"] as? JsonObject ?: JsonObject(emptyMap())
                root[key]?.jsonArray?.forEach { e ->
                    val o = e.jsonObject
                    val id = o.str("_id") ?: return@forEach
                    val vars = mapOf("id" to id, "num" to id.filter { it.isDigit() })
                    titles(kind)[id] = Title(kind, id, JsonObject(o + fill(defaults, vars).filterKeys { it !in o }), o.num("averageRating") ?: 0.0, o.int("totalRatings") ?: 0)
                }
            }
            val epDefaults = root["episodeDefaults"] as? JsonObject ?: JsonObject(emptyMap())
            (root["episodes"] as? JsonObject)?.forEach { (show, arr) ->
                episodes[show] = arr.jsonArray.map { e ->
                    val o = e.jsonObject
                    val vars = mapOf("show" to show, "num" to show.filter { it.isDigit() }, "s" to "${o.int("season")}", "e" to "${o.int("episode")}")
                    JsonObject(o + fill(epDefaults, vars).filterKeys { it !in o })
                }
            }
            (root["reviews"] as? JsonObject)?.forEach { (key, arr) -> // key: "movie:<id>" or "tv:<id>"
                val t = titles(key.substringBefore(':'))[key.substringAfter(':')] ?: return@forEach
                arr.jsonArray.map { it.jsonObject }.forEach { o ->
                    t.reviews.add(Review("", o.str("userName").orEmpty(), o.int("rating") ?: 0, o.str("comment").orEmpty(), o.str("createdAt").orEmpty()))
                }
            }
            greeting = root["chatGreeting"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            root["announcements"]?.jsonArray?.forEach { announcements.add(it.jsonObject) }
            siteConfig = root["siteConfig"] as? JsonObject ?: JsonObject(emptyMap())
            (root["update"] as? JsonObject)?.let { u ->
                updateCode = u.int("latestVersionCode") ?: 1
                updateName = u.str("latestVersionName").orEmpty()
                updateUrl = u.str("updateUrl")?.takeIf { it.isNotBlank() }
                releaseNotes = u.str("releaseNotes").orEmpty()
            }
        }

        /** Replaces {name} placeholders in every string of a template. */
        private fun fill(e: JsonObject, vars: Map<String, String>): JsonObject = JsonObject(e.mapValues { fillEl(it.value, vars) })
        private fun fillEl(e: JsonElement, vars: Map<String, String>): JsonElement = when (e) {
            is JsonObject -> fill(e, vars)
            is JsonArray -> JsonArray(e.map { fillEl(it, vars) })
            else -> if (e is JsonPrimitive && e.isString) JsonPrimitive(vars.entries.fold(e.content) { s, (k, v) -> s.replace("{$k}", v) }) else e
        }
    }
}

// JSON and text helpers
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.strs(k: String): List<String> = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
private fun strArr(l: List<String>) = JsonArray(l.map { JsonPrimitive(it) })
private fun ok(block: JsonObjectBuilder.() -> Unit) = buildJsonObject { put("success", true); block() }
private fun fail(message: String) = buildJsonObject { put("success", false); put("message", message) }
private fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
private fun dec(s: String): String = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)
private fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
private fun instant(s: String?): Instant = s?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.EPOCH
