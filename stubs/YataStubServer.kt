// Stub server: a small working replacement of the Yata backend, which cannot be had here. It serves
// every endpoint YataApiClient calls, with the JSON shapes it reads, keeping its state in memory,
// plus a sample source site made from the files in stubs/site/. Used by the tests and by the
// README's start command; `main` starts it on its own.
package yata.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class YataStubServer(port: Int = 0, private val stubDir: File = File("stubs")) {
    private class Account(val email: String, val password: String) {
        var verified = false
        var code = ""
        val series = mutableListOf<JSONObject>()
        val tickets = mutableListOf<JSONObject>()
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val ids = AtomicInteger()
    private val random = SecureRandom()
    private val settings = Properties().apply { File(stubDir, "yata-stub.properties").reader().use { load(it) } }
    private val extraChapters = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()

    /** While true every API call is dropped without an answer, as when the server is unreachable. */
    @Volatile var offline = false

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The verification code last "e-mailed" to this address. */
    fun codeFor(email: String): String? = accounts[email.trim().lowercase()]?.code

    /** Adds a chapter link to a series page of the sample site (the page body is chapter 1's). */
    fun addChapter(seriesPath: String, number: Int, title: String) {
        extraChapters.getOrPut(seriesPath) { mutableListOf() } += "${seriesPath}chapter-$number/" to title
    }

    /** Drops the chapters added with addChapter. */
    fun resetSite() = extraChapters.clear()

    fun start(): YataStubServer = apply {
        server.createContext("/site/") { ex -> handle(ex) { serveSite(ex) } }
        server.createContext("/api/v1/") { ex ->
            if (offline) ex.close() else handle(ex) { api(ex) }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange, block: () -> Pair<Int, ByteArray>) {
        val (code, body) = try {
            block()
        } catch (e: ApiError) {
            e.code to e.body.toString().toByteArray()
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.message ?: e.toString()).toString().toByteArray()
        }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private class ApiError(val code: Int, val body: JSONObject) : Exception(body.optString("error"))

    private fun fail(code: Int, message: String) = ApiError(code, JSONObject().put("error", message))

    private fun ok(json: JSONObject) = 200 to json.toString().toByteArray()

    // ---------------------------------------------------------------- sample site

    private fun serveSite(ex: HttpExchange): Pair<Int, ByteArray> {
        val path = ex.requestURI.path
        val file = File(stubDir, path.removePrefix("/").let { if (it.endsWith("/")) it + "index.html" else it })
        val extra = extraChapters.entries.firstNotNullOfOrNull { (series, list) ->
            list.firstOrNull { it.first == path }?.let { series to it.second }
        }
        return when {
            file.isFile && file.name.endsWith(".html") -> {
                val links = extraChapters[path].orEmpty().joinToString("") { "<a class=\"chapter\" href=\"${it.first}\">${it.second}</a>\n" }
                200 to file.readText().replace("</body>", "$links</body>").toByteArray()
            }
            file.isFile -> 200 to file.readBytes()
            extra != null -> 200 to File(stubDir, extra.first.removePrefix("/") + "chapter-1/index.html").readText()
                .replace(Regex("<title>.*?</title>"), "<title>${extra.second}</title>").toByteArray()
            else -> 404 to ByteArray(0)
        }
    }

    private fun fetchPage(url: String): String = try {
        (URL(url).openConnection() as java.net.HttpURLConnection).run {
            connectTimeout = 5000; readTimeout = 5000
            if (responseCode !in 200..299) throw fail(422, "Could not fetch that page ($responseCode)")
            inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }
    } catch (e: ApiError) {
        throw e
    } catch (e: Exception) {
        throw fail(422, "Could not fetch that page")
    }

    private val linkRegex = Regex("<a([^>]*)href=\"([^\"]+)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
    private val chapterNumber = Regex("(?:chapter|chap|ch|episode|ep)[-_ .]?(\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)

    private fun text(html: String) = html.replace(Regex("<[^>]+>"), "").trim()

    private fun titleOf(html: String) = Regex("<h1>(.*?)</h1>|<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(html)
        ?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.let { text(it) } ?: "Untitled"

    /** Reads a series page: its title, type and chapter links (number and title from each link). */
    private fun readSeriesPage(url: String): Triple<String, String, List<Triple<Double, String, String>>> {
        val html = fetchPage(url)
        val up = linkRegex.findAll(html).firstOrNull { it.groupValues[1].contains("rel=\"up\"") }
        if (up != null) {
            throw ApiError(400, JSONObject().put("code", "chapter_url")
                .put("error", "That is a chapter link, not a series page.")
                .put("suggested_url", URI(url).resolve(up.groupValues[2]).toString()))
        }
        val type = if (Regex("og:type\" content=\"novel\"").containsMatchIn(html)) "novel" else "manga"
        val chapters = linkRegex.findAll(html).mapNotNull { m ->
            val href = m.groupValues[2]; val label = text(m.groupValues[3])
            val number = (chapterNumber.find(href) ?: chapterNumber.find(label))?.groupValues?.get(1)?.toDouble()
            number?.let { Triple(it, label, URI(url).resolve(href).toString()) }
        }.distinctBy { it.third }.sortedBy { it.first }.toList()
        return Triple(titleOf(html), type, chapters)
    }

    // ---------------------------------------------------------------- API

    private fun api(ex: HttpExchange): Pair<Int, ByteArray> {
        val method = ex.requestMethod
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when ("$method $path") {
            "POST /auth/register" -> return register(body)
            "POST /auth/verify" -> return verify(body)
            "POST /auth/resend-code" -> {
                accounts[body.optString("email").trim().lowercase()]?.let { sendCode(it) }
                return ok(JSONObject().put("message", "If the account exists, a new code was sent"))
            }
            "POST /auth/login" -> return login(body)
            "GET /recommendations/sources" -> return ok(JSONObject().put("sources", recommendedSources()))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // Tokens live only in this in-memory map and never expire here. This 401 therefore comes
        // only for a token the stub never issued, such as one from before a restart.
        val account = tokens[token ?: ""] ?: throw fail(401, "Session expired. Please sign in again.")
        val seg = path.split("/").filter { it.isNotEmpty() }
        return when {
            method == "POST" && path == "/series/preview" -> preview(body)
            method == "GET" && path == "/series" -> ok(JSONObject().put("series", JSONArray(account.series)))
            method == "POST" && path == "/series" -> addSeries(account, body)
            seg.size == 2 && seg[0] == "series" && method == "PATCH" -> {
                val s = seriesOf(account, seg[1])
                for (key in listOf("keep_all_episodes", "download_all", "start_chapter", "content_type")) {
                    if (body.has(key)) s.put(key, body.get(key))
                }
                ok(JSONObject().put("series", s))
            }
            seg.size == 2 && seg[0] == "series" && method == "DELETE" -> {
                account.series.remove(seriesOf(account, seg[1])); ok(JSONObject().put("deleted", true))
            }
            seg.size == 3 && seg[0] == "series" && seg[2] == "refresh" && method == "POST" -> refresh(account, seg[1])
            seg.size == 3 && seg[0] == "episodes" && seg[2] == "read" && method == "POST" -> {
                val ep = account.series.flatMap { s -> s.getJSONArray("episodes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
                    .firstOrNull { it.getString("id") == seg[1] } ?: throw fail(404, "Episode not found")
                ep.put("is_read", body.optBoolean("is_read", true)).put("last_page_read", body.optInt("last_page_read", 0))
                ok(JSONObject().put("episode", ep))
            }
            method == "POST" && path == "/episodes/pages" -> chapterPages(body.optString("chapter_url"))
            method == "POST" && path == "/tickets" -> createTicket(account, body)
            method == "GET" && path == "/tickets/my" -> ok(JSONObject().put("tickets", JSONArray(account.tickets)))
            seg.size == 3 && seg[0] == "tickets" && seg[2] == "reply" && method == "POST" -> {
                val t = account.tickets.firstOrNull { it.getString("id") == seg[1] } ?: throw fail(404, "Ticket not found")
                val text = body.optString("message").trim()
                if (text.isEmpty()) throw fail(400, "Message cannot be empty")
                t.getJSONArray("messages").put(message(account, "USER", "REPLY", text))
                ok(JSONObject().put("ticket", t))
            }
            method == "GET" && path == "/user/tier" -> ok(tier())
            // Every purchase check is refused here, so no account turns pro through this stub.
            method == "POST" && path == "/billing/verify" -> throw fail(402, "Purchase could not be verified")
            else -> throw fail(404, "Not found")
        }
    }

    private fun register(body: JSONObject): Pair<Int, ByteArray> {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw fail(400, "Please enter a valid email address")
        if (password.length < 8) throw fail(400, "Password must be at least 8 characters")
        if (accounts[email]?.verified == true) throw fail(409, "An account with this email already exists")
        val account = Account(email, password)
        accounts[email] = account
        sendCode(account)
        return ok(JSONObject().put("message", "Verification code sent to $email"))
    }

    private fun sendCode(account: Account) {
        account.code = String.format(Locale.US, "%06d", random.nextInt(1_000_000))
        // The code is only printed to standard output; nothing is mailed, though the answer to
        // register says it was sent.
        println("[yata-stub] verification code for ${account.email}: ${account.code}")
    }

    private fun verify(body: JSONObject): Pair<Int, ByteArray> {
        val account = accounts[body.optString("email").trim().lowercase()] ?: throw fail(404, "No account with this email")
        if (account.code.isEmpty() || body.optString("code").trim() != account.code) throw fail(400, "Invalid verification code")
        account.verified = true
        account.code = ""
        return session(account)
    }

    private fun login(body: JSONObject): Pair<Int, ByteArray> {
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.password != body.optString("password")) throw fail(401, "Invalid email or password")
        if (!account.verified) {
            throw ApiError(403, JSONObject().put("error", "Please verify your email first").put("requires_verification", true))
        }
        return session(account)
    }

    private fun session(account: Account): Pair<Int, ByteArray> {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = account
        return ok(JSONObject().put("token", token).put("email", account.email))
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun seriesOf(account: Account, id: String) =
        account.series.firstOrNull { it.getString("id") == id } ?: throw fail(404, "Series not found")

    private fun episodeJson(chapter: Triple<Double, String, String>) = JSONObject()
        .put("id", "e${ids.incrementAndGet()}").put("chapter_number", chapter.first)
        .put("chapter_title", chapter.second).put("chapter_url", chapter.third)
        .put("is_read", false).put("last_page_read", 0)

    private fun preview(body: JSONObject): Pair<Int, ByteArray> {
        val url = body.optString("url").trim()
        val (title, type, chapters) = readSeriesPage(url)
        return ok(JSONObject().put("title", title).put("source_url", url).put("cover_url", "")
            .put("total_chapters", chapters.size).put("latest_chapter", chapters.lastOrNull()?.first ?: 0.0)
            .put("content_type", type)
            .put("chapters", JSONArray(chapters.map { JSONObject().put("chapter_number", it.first).put("chapter_title", it.second) })))
    }

    private fun addSeries(account: Account, body: JSONObject): Pair<Int, ByteArray> {
        val url = body.optString("url").trim()
        if (account.series.any { it.getString("source_url") == url }) throw fail(409, "This series is already in your library")
        if (account.series.size >= settings.getProperty("max_tracked_series").toInt()) throw fail(403, "Series limit reached")
        val (title, type, chapters) = readSeriesPage(url)
        val series = JSONObject().put("id", "s${ids.incrementAndGet()}").put("title", title).put("source_url", url)
            .put("cover_url", "").put("start_chapter", body.optDouble("start_chapter", 1.0))
            .put("keep_all_episodes", body.optBoolean("keep_all_episodes", false))
            .put("download_all", body.optBoolean("download_all", false))
            .put("content_type", type).put("created_at", now()).put("latest_release_at", now())
            .put("episodes", JSONArray(chapters.map { episodeJson(it) }))
        updateCounts(series)
        account.series += series
        return ok(JSONObject().put("series", series))
    }

    private fun updateCounts(series: JSONObject) {
        val eps = series.getJSONArray("episodes")
        series.put("total_chapters", eps.length())
            .put("latest_chapter", (0 until eps.length()).maxOfOrNull { eps.getJSONObject(it).getDouble("chapter_number") } ?: 0.0)
    }

    private fun refresh(account: Account, id: String): Pair<Int, ByteArray> {
        val series = seriesOf(account, id)
        val eps = series.getJSONArray("episodes")
        val known = (0 until eps.length()).map { eps.getJSONObject(it).getString("chapter_url") }.toSet()
        val fresh = readSeriesPage(series.getString("source_url")).third.filter { it.third !in known }.map { episodeJson(it) }
        fresh.forEach { eps.put(it) }
        if (fresh.isNotEmpty()) series.put("latest_release_at", now())
        updateCounts(series)
        return ok(JSONObject().put("new_episodes", JSONArray(fresh)).put("series", series))
    }

    private fun chapterPages(chapterUrl: String): Pair<Int, ByteArray> {
        val html = fetchPage(chapterUrl)
        val pages = Regex("<img[^>]*src=\"([^\"]+)\"").findAll(html).map { URI(chapterUrl).resolve(it.groupValues[1]).toString() }.toList()
        val paragraphs = Regex("<p>(.*?)</p>", RegexOption.DOT_MATCHES_ALL).findAll(html).map { text(it.groupValues[1]) }.toList()
        if (pages.isEmpty() && paragraphs.isEmpty()) throw fail(422, "No pages found on that chapter page")
        return ok(JSONObject().put("chapter_url", chapterUrl).put("referer", chapterUrl).put("user_agent", "YataStub/1.0")
            .put("pages", JSONArray(pages)).put("paragraphs", JSONArray(paragraphs))
            .put("content_type", if (pages.isEmpty()) "novel" else "manga").put("title", titleOf(html)))
    }

    private fun message(account: Account, sender: String, type: String, text: String) = JSONObject()
        .put("id", "m${ids.incrementAndGet()}").put("sender_type", sender).put("sender_email", account.email)
        .put("message_type", type).put("message", text).put("created_at", now())

    private fun createTicket(account: Account, body: JSONObject): Pair<Int, ByteArray> {
        val summary = body.optString("summary").trim()
        val description = body.optString("description").trim()
        if (summary.isEmpty() || description.isEmpty()) throw fail(400, "Summary and description are required")
        val ticket = JSONObject().put("id", "t${ids.incrementAndGet()}").put("ticket_number", account.tickets.size + 1)
            .put("series_title", body.optString("series_title")).put("series_url", body.optString("series_url"))
            .put("issue_summary", summary).put("issue_description", description).put("solution_notes", "")
            .put("status", "OPEN").put("severity", "NORMAL").put("is_auto_generated", false)
            .put("created_at", now()).put("resolved_at", JSONObject.NULL)
            .put("messages", JSONArray())
        account.tickets += ticket
        return ok(JSONObject().put("ticket", ticket))
    }

    private fun tier(): JSONObject {
        fun plan(key: String) = JSONObject().put("id", settings.getProperty("$key.id")).put("name", settings.getProperty("$key.name"))
            .put("regular_price", settings.getProperty("$key.regular_price")).put("price", settings.getProperty("$key.price"))
            .put("period", settings.getProperty("$key.period")).put("badge", settings.getProperty("$key.badge"))
            .put("subtitle", settings.getProperty("$key.subtitle"))
        // Nothing can be paid here, so every account is on the free tier.
        val tier = JSONObject().put("tier", "free").put("is_pro", false).put("has_ads", true).put("plan", "free")
            .put("expires_at", JSONObject.NULL).put("days_remaining", 0)
            .put("max_tracked_series", settings.getProperty("max_tracked_series").toInt())
            .put("sync_interval_minutes", 360).put("cloud_backups_limit", 2)
        return JSONObject().put("tier", tier).put("plans", JSONObject().put("monthly", plan("monthly")).put("annual", plan("annual")))
    }

    private fun recommendedSources(): JSONArray {
        val html = File(stubDir, "site/index.html").readText()
        return JSONArray(linkRegex.findAll(html).map { m ->
            val tag = Regex("data-tag=\"([^\"]+)\"").find(m.groupValues[1])?.groupValues?.get(1) ?: "Popular Source"
            JSONObject().put("domain", "127.0.0.1:${server.address.port}").put("name", text(m.groupValues[3]))
                .put("url", baseUrl + m.groupValues[2]).put("tag", tag)
        }.toList())
    }
}

/** Starts the stub on the given port (0: any free one) and serves until the process is stopped. */
fun main(args: Array<String>) {
    val stub = YataStubServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("[yata-stub] serving at ${stub.baseUrl} (run the app with -Dyata.server.endpoints=${stub.baseUrl})")
    Thread.currentThread().join()
}
