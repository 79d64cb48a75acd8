/*
 * Wraps the server's JSON REST API for authentication, tracked series, episode read state, chapter
 * pages, support tickets, account tier and recommended sources. Each public call builds an OkHttp
 * request for a given base URL and hands that builder to executeWithFallback, which returns a
 * status code and body string. The call then checks the status, turns failures into exceptions
 * whose text passes through sanitizeError, and maps the JSON into app models through shared
 * parsers such as parseSeriesObj and unescapeHtml. Endpoint bases come from SERVER_ENDPOINTS, and
 * the same list drives both request routing and error masking.
 */
package com.sytevel.reader.api

import android.text.Html
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The only state is the JSON media type and the two OkHttp clients, so an instance can serve any
 * number of calls; the auth token is passed into each call rather than stored.
 */
class YataApiClient {
    /**
     * Shared by every JSON request body below, so all posts and patches declare UTF-8 JSON.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Base client with connect, read and write timeouts; apiHttpClient is derived from it and
     * inherits these timeouts.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * OkHttp client specifically configured for yata API calls:
     * - Forces HTTP/1.1 only
     * - retryOnConnectionFailure(true) — auto-retries stale connections
     * - No idle connections are kept, so calls do not reuse pooled connections
     */
    internal val apiHttpClient: OkHttpClient by lazy {
        // newBuilder copies the base settings, and the overrides apply only to the derived client;
        // lazy builds it on the first API call.
        httpClient.newBuilder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .retryOnConnectionFailure(true)
            .build()
    }

    // ============================================================
    // FALLBACK ENGINE
    // ============================================================

    /**
     * Executes an API call with automatic endpoint fallback.
     * Tries each endpoint in SERVER_ENDPOINTS order.
     * Returns the first response received from a reachable endpoint, or the last connection error if none respond.
     * Connection failures on one endpoint cause automatic fallback to the next.
     * The calls below use the fuller extension executeWithFallback (YataApiClientExecuteWithFallback.kt),
     * which tries twice and throws a clean message when no endpoint answers.
     */
    private suspend fun executeWithFallbackOnce(
        buildReq: (String) -> Request
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // Stays 503 unless a response arrives, so callers see a server-unavailable code when every
        // endpoint fails at the connection level.
        var lastCode = 503
        var lastBody = ""
        
        // SERVER_ENDPOINTS is a getter, so the endpoint list is read again on every call and picks
        // up a changed system property.
        for (base in SERVER_ENDPOINTS) {
            try {
                val req = buildReq(base)
                // execute() blocks the thread, which is why the whole loop runs on Dispatchers.IO;
                // use closes the response after the body is read.
                apiHttpClient.newCall(req).execute().use { response ->
                    val code = response.code
                    // The body must be read inside use, because the response is closed on leaving
                    // the block; a null body becomes an empty string.
                    val bodyString = response.body?.string() ?: ""
                    
                    // Any HTTP status leaves the loop at this point, so an endpoint is skipped
                    // only when the call throws before a response arrives.
                    if (code in 200..299) {
                        return@withContext Pair(code, bodyString)
                    }
                    
                    // If we get a logical server response (even 4xx/5xx), it means this endpoint is alive.
                    // We stop fallback and return this response to avoid duplicate POST submissions 
                    // or triggering duplicate logical alerts across redundant servers.
                    return@withContext Pair(code, bodyString)
                }
            } catch (e: IOException) {
                // Save the physical connection error (e.g. UnknownHostException, ConnectException, SocketTimeoutException)
                lastCode = 503
                val rawMsg = e.message ?: e.toString()
                // The raw exception text can name hosts or IP addresses, so it is masked before it
                // is stored as the error body.
                lastBody = sanitizeError(rawMsg)
                // Continue to next endpoint in the loop (fallback)
            } catch (e: Exception) {
                val rawMsg = e.message ?: e.toString()
                // lastCode is not changed here and keeps its earlier value.
                lastBody = sanitizeError(rawMsg)
                // Also continue fallback for other unexpected fatal errors
            }
        }
        
        // If we exhaust all endpoints and none connected, return the final error as the JSON
        // "error" the callers read, so they show it instead of failing to parse plain text
        Pair(lastCode, JSONObject().put("error", lastBody).toString())
    }

    // ============================================================
    // AUTH
    // ============================================================

    /**
     * Returns the server's success message on 2xx,
     * throws on error with the server's error message.
     */
    suspend fun register(email: String, password: String): String {
        // The email is trimmed but the password is sent exactly as typed, so leading or trailing
        // spaces stay part of it.
        val body = JSONObject().put("email", email.trim()).put("password", password)
        // executeWithFallback gives back the status and body as a Pair, destructured here into
        // code and responseStr.
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/auth/register")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        // ifEmpty swaps an empty body for "{}", because JSONObject("") throws; a non-empty body
        // that is not JSON still makes this constructor throw.
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        // Prefers the server's "error" text; when it is missing, a 409 with an empty body yields
        // "Registration failed (409)".
        if (code !in 200..299) throw Exception(sanitizeError(json.optString("error", "Registration failed ($code)")))
        return json.optString("message", "Verification code sent")
    }

    /**
     * Verifies the email using the emailed code. Returns Pair(token, email) on success.
     */
    suspend fun verifyEmail(email: String, codeStr: String): Pair<String, String> {
        val body = JSONObject().put("email", email.trim()).put("code", codeStr.trim())
        val (statusCode, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/auth/verify")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (statusCode !in 200..299) throw Exception(sanitizeError(json.optString("error", "Verification failed ($statusCode)")))
        // getString throws if "token" or "email" is missing, so a 2xx reply without them still
        // fails.
        return Pair(json.getString("token"), json.getString("email"))
    }

    /**
     * Requests a new verification code to be sent to the user's email.
     */
    suspend fun resendCode(email: String) {
        // Only the trimmed email is sent; on success the method returns nothing, and a failure
        // throws.
        val body = JSONObject().put("email", email.trim())
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/auth/resend-code")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        if (code !in 200..299) throw Exception(sanitizeError(JSONObject(responseStr.ifEmpty { "{}" }).optString("error", "Could not resend code ($code)")))
    }

    /**
     * Logs in with email/password. Returns Pair(token, email) on success.
     * Throws with a special message prefix "VERIFY_REQUIRED:" if email is not yet verified.
     */
    suspend fun login(email: String, password: String): Pair<String, String> {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/auth/login")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        // Checked before the generic status test so that an unverified account raises the distinct
        // IllegalStateException with its prefix. A 403 without requires_verification=true falls
        // through to the ordinary "Login failed" path.
        if (code == 403 && json.optBoolean("requires_verification", false)) {
            throw IllegalStateException("VERIFY_REQUIRED:${sanitizeError(json.optString("error", "Email verification required"))}")
        }
        if (code !in 200..299) throw Exception(sanitizeError(json.optString("error", "Login failed ($code)")))
        return Pair(json.getString("token"), json.getString("email"))
    }

    // ============================================================
    // SERIES
    // ============================================================

    /**
     * Calls the /api/v1/series/preview endpoint.
     * Does NOT add anything to the user's library.
     * Returns a SeriesPreview with basic metadata for the "add series" flow.
     */
    suspend fun previewSeries(token: String, url: String): SeriesPreview {
        // The pasted URL is trimmed before sending; the same untrimmed url is the fallback
        // sourceUrl below.
        val body = JSONObject().put("url", url.trim())
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/series/preview")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (code !in 200..299) {
            // Runs before the generic error so that a chapter link is reported as a
            // ChapterUrlException carrying the server's suggested series URL.
            throwIfChapterUrl(json)
            throw Exception(sanitizeError(json.optString("error", "Could not fetch series ($code)")))
        }

        val episodes = json.optJSONArray("chapters") ?: JSONArray()
        // Only the first array element is read. If "chapters" holds three entries and the first
        // has chapter_number 0.5, firstChapter is 0.5. With no entries it is 1.0.
        val firstEpisodeNumber = if (episodes.length() > 0) {
            episodes.getJSONObject(0).optDouble("chapter_number", 1.0)
        } else 1.0

        // totalChapters falls back to the size of the chapters array, so three entries without
        // total_chapters give 3.
        return SeriesPreview(
            title = unescapeHtml(json.optString("title", "Unknown Series")),
            sourceUrl = json.optString("source_url", url),
            coverUrl = json.optString("cover_url", ""),
            totalChapters = json.optInt("total_chapters", episodes.length()),
            latestChapter = json.optDouble("latest_chapter", 1.0),
            firstChapter = firstEpisodeNumber,
            contentType = json.optString("content_type", "manga")
        )
    }

    /** Fetches the list of series as the raw JSON string, or throws on error. */
    suspend fun getSeriesListRaw(token: String): String {
        // A GET with no body; the raw string is returned so callers can store it and parse it
        // later with parseSeriesList.
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/series")
                .header("Authorization", "Bearer $token")
                .get().build()
        }
        if (code !in 200..299) {
            // Unlike the other calls, a failed parse of the error body is caught here, and the
            // generic "Failed to load library (code)" text is used instead.
            val errMsg = try {
                JSONObject(responseStr.ifEmpty { "{}" }).optString("error", "")
            } catch (_: Exception) { "" }
            throw Exception(sanitizeError(errMsg.ifEmpty { "Failed to load library ($code)" }))
        }
        return responseStr
    }

    fun parseSeriesList(raw: String): List<MangaSeries> {
        // An empty string or a missing "series" array yields an empty list rather than an error.
        val series = JSONObject(raw.ifEmpty { "{}" }).optJSONArray("series") ?: JSONArray()
        // Each element goes through parseSeriesObj, which throws when a series lacks "id", so one
        // malformed entry fails the whole list.
        return (0 until series.length()).map { i -> parseSeriesObj(series.getJSONObject(i)) }
    }

    /**
     * Fetch and parse in one step, for callers that do not need the raw JSON.
     */
    suspend fun getSeriesList(token: String): List<MangaSeries> = parseSeriesList(getSeriesListRaw(token))

    /**
     * Adds a new series to the user's account.
     * startChapter     → sent as "start_chapter".
     * keepAllEpisodes  → sent as "keep_all_episodes".
     * downloadAll      → sent as "download_all".
     */
    suspend fun addSeries(
        token: String,
        url: String,
        startChapter: Double,
        keepAllEpisodes: Boolean,
        downloadAll: Boolean,
        contentType: String = "manga"
    ): MangaSeries {
        // The field names here are the ones the server reads, and contentType defaults to "manga"
        // when the caller omits it.
        val body = JSONObject()
            .put("url", url.trim())
            .put("start_chapter", startChapter)
            .put("keep_all_episodes", keepAllEpisodes)
            .put("download_all", downloadAll)
            .put("content_type", contentType)
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/series")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (code !in 200..299) {
            // As in previewSeries, a chapter-link error is turned into ChapterUrlException before
            // the generic failure.
            throwIfChapterUrl(json)
            throw Exception(sanitizeError(json.optString("error", "Failed to add series ($code)")))
        }
        // A success reply must contain a "series" object; without one, getJSONObject throws.
        return parseSeriesObj(json.getJSONObject("series"))
    }

    /**
     * Patches the series configuration in the cloud.
     */
    suspend fun updateSeriesOptions(
        token: String,
        seriesId: String,
        keepAllEpisodes: Boolean,
        downloadAll: Boolean,
        startChapter: Double,
        contentType: String? = null
    ) {
        // The three options are always sent, so a caller must pass the current values even for
        // fields it does not mean to change.
        val body = JSONObject()
            .put("keep_all_episodes", keepAllEpisodes)
            .put("download_all", downloadAll)
            .put("start_chapter", startChapter)
        // A null or blank contentType leaves "content_type" out of the body entirely, instead of
        // sending an empty value.
        if (!contentType.isNullOrBlank()) {
            body.put("content_type", contentType)
        }
        // seriesId is placed into the URL path as given, and PATCH carries the partial update.
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/series/$seriesId")
                .header("Authorization", "Bearer $token")
                .patch(body.toString().toRequestBody(jsonMedia)).build()
        }
        if (code !in 200..299) throw Exception(sanitizeError(JSONObject(responseStr.ifEmpty { "{}" }).optString("error", "Failed to update series ($code)")))
    }

    /**
     * Stops tracking / deletes a series from the cloud.
     */
    suspend fun deleteSeries(
        token: String,
        seriesId: String
    ) {
        // Any 2xx counts as success; the response body is read only to build an error message.
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/series/$seriesId")
                .header("Authorization", "Bearer $token")
                .delete().build()
        }
        if (code !in 200..299) throw Exception(sanitizeError(JSONObject(responseStr.ifEmpty { "{}" }).optString("error", "Failed to delete series ($code)")))
    }

    /**
     * Asks the server to scan for new chapters.
     * Returns RefreshResult with new chapter count and updated series.
     */
    suspend fun refreshSeries(token: String, seriesId: String): RefreshResult {
        // The refresh endpoint takes a POST with an empty JSON object as its body.
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/series/$seriesId/refresh")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonMedia)).build()
        }
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (code !in 200..299) throw Exception(sanitizeError(json.optString("error", "Refresh failed ($code)")))

        // The count of new chapters is the length of this array; if it is absent, the count is 0
        // and the title list is empty.
        val newEps = json.optJSONArray("new_episodes") ?: JSONArray()
        val newTitles = (0 until newEps.length()).map {
            newEps.getJSONObject(it).optString("chapter_title", "New Chapter")
        }
        // The reply must also hold the updated "series" object, which parseSeriesObj turns into
        // the refreshed model.
        return RefreshResult(
            newEpisodesCount = newEps.length(),
            newEpisodeTitles = newTitles,
            series = parseSeriesObj(json.getJSONObject("series"))
        )
    }

    /**
     * Marks an episode as read/unread.
     * lastPage is stored as the last page read.
     */
    suspend fun markEpisodeRead(token: String, episodeId: String, isRead: Boolean, lastPage: Int = 0) {
        // The read flag and the page are always sent together, so marking an episode unread also
        // sends a page, which defaults to 0.
        val body = JSONObject().put("is_read", isRead).put("last_page_read", lastPage)
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/episodes/$episodeId/read")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        // A server error throws, so the queued change stays for the next flush. A refusal (4xx),
        // such as an episode the server no longer has, returns and is not retried.
        if (code >= 500) throw Exception(sanitizeError(JSONObject(responseStr.ifEmpty { "{}" }).optString("error", "Failed to save read state ($code)")))
    }

    /**
     * Request parsed direct image URLs for an episode chapter.
     * Returns the page URLs together with the referer and user agent to load them with.
     */
    suspend fun getChapterPages(token: String, chapterUrl: String): ChapterPagesInfo {
        // The chapter URL is sent untrimmed, and it is used as the fallback for the returned
        // chapterUrl.
        val body = JSONObject().put("chapter_url", chapterUrl)
        val (code, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/episodes/pages")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (code !in 200..299) throw Exception(sanitizeError(json.optString("error", "Failed to parse chapter images ($code)")))

        val pagesArr = json.optJSONArray("pages") ?: JSONArray()
        // getString throws on a non-string element; page URLs are kept as given and are not
        // HTML-unescaped.
        val pages = (0 until pagesArr.length()).map { pagesArr.getString(it) }
        // Novel text paragraphs extracted by the server.
        val paragraphsArr = json.optJSONArray("paragraphs") ?: JSONArray()
        val paragraphs = (0 until paragraphsArr.length()).map {
            // Paragraphs may contain HTML entities, so each one is decoded before it is shown as
            // text.
            unescapeHtml(paragraphsArr.getString(it))
        }

        // The server's content_type wins. Without it, any paragraphs mean "novel", so one
        // paragraph and zero pages still yields "novel", while no paragraphs yields "manga".
        return ChapterPagesInfo(
            chapterUrl = json.optString("chapter_url", chapterUrl),
            referer = json.optString("referer", "https://manhuatop.org/"),
            userAgent = json.optString("user_agent", "Mozilla/5.0"),
            pages = pages,
            contentType = json.optString("content_type", if (paragraphs.isNotEmpty()) "novel" else "manga"),
            paragraphs = paragraphs,
            title = unescapeHtml(json.optString("title", ""))
        )
    }

    /**
     * Looks only at the "code" field; the suggested URL is an empty string when the server sends
     * none.
     */
    private fun throwIfChapterUrl(json: JSONObject) {
        if (json.optString("code") == "chapter_url") {
            throw ChapterUrlException(
                json.optString("error", "That looks like a chapter link."),
                json.optString("suggested_url", "")
            )
        }
    }

    /**
     * Returns 0 for blank input, the literal text "null", or anything that fails to parse, so
     * callers can treat 0 as "no time".
     */
    private fun parseTimestamp(raw: String): Long {
        if (raw.isBlank() || raw == "null") return 0L
        return try {
            // A space separator becomes 'T', and the value is cut to its first 19 characters, the
            // length of the date and time to whole seconds. Any fractional seconds or zone suffix
            // are therefore dropped.
            val s = raw.trim().replace(' ', 'T').take(19)
            // A new formatter is made on every call because SimpleDateFormat instances are not
            // thread-safe; the zone is fixed to UTC, so the dropped suffix is not applied.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            sdf.parse(s)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    private fun unescapeHtml(text: String): String {
        // Entities always begin with '&', so text without one is returned unchanged and skips the
        // HTML parse.
        if (!text.contains("&")) return text
        return try {
            // Flag 0 is the legacy parsing mode. The text is parsed as HTML, so markup tags are
            // dropped as well as entities decoded.
            Html.fromHtml(text, 0).toString()
        } catch (e: Exception) {
            // The manual replacement runs only if fromHtml throws. &amp; is replaced after the
            // quote forms, so "&amp;quot;" becomes "&quot;" and is not decoded a second time.
            text.replace("&#039;", "'")
                .replace("&#x27;", "'")
                .replace("&quot;", "\"")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&rsquo;", "\u2019")
                .replace("&lsquo;", "\u2018")
        }
    }

    /**
     * Shared by the list, add and refresh calls. "id" on the series and "id" and "chapter_url" on
     * each episode are required and throw when missing, while the other fields have defaults.
     */
    private fun parseSeriesObj(s: JSONObject): MangaSeries {
        val eps = s.optJSONArray("episodes") ?: JSONArray()
        val episodeList = (0 until eps.length()).map { j ->
            val e = eps.getJSONObject(j)
            // Defaults come from the episode's position. A third episode with no number or title
            // gets chapterNumber 3.0 and the title "Chapter 3".
            EpisodeItem(
                id = e.getString("id"),
                chapterNumber = e.optDouble("chapter_number", (j + 1).toDouble()),
                chapterTitle = unescapeHtml(e.optString("chapter_title", "Chapter ${j + 1}")),
                chapterUrl = e.getString("chapter_url"),
                isRead = e.optBoolean("is_read", false),
                lastPageRead = e.optInt("last_page_read", 0)
            )
        }
        // totalChapters falls back to the number of parsed episodes, and both timestamps go
        // through parseTimestamp, so missing values become 0.
        return MangaSeries(
            id = s.getString("id"),
            title = unescapeHtml(s.optString("title", "Manga")),
            sourceUrl = s.optString("source_url", ""),
            coverUrl = s.optString("cover_url", ""),
            startChapter = s.optDouble("start_chapter", 1.0),
            keepAllEpisodes = s.optBoolean("keep_all_episodes", false),
            downloadAll = s.optBoolean("download_all", false),
            totalChapters = s.optInt("total_chapters", episodeList.size),
            latestChapter = s.optDouble("latest_chapter", 0.0),
            episodes = episodeList,
            contentType = s.optString("content_type", "manga"),
            createdAt = parseTimestamp(s.optString("created_at", "")),
            latestReleaseAt = parseTimestamp(s.optString("latest_release_at", "")),
            group = s.optString("group", "")
        )
    }

    // ==========================================
    // SUPPORT TICKETS
    // ==========================================

    /**
     * Represents a ticket submitted to the backend team.
     */
    data class CreatedTicket(
        val id: String,
        val ticketNumber: Int,
        val summary: String,
        val status: String
    )

    /**
     * Submits a support ticket to the backend.
     */
    suspend fun createTicket(
        token: String,
        summary: String,
        description: String,
        seriesId: String? = null,
        seriesTitle: String? = null,
        seriesUrl: String? = null
    ): CreatedTicket {
        /**
         * Summary and description are trimmed; the optional series fields below are added only
         * when not null or blank.
         */
        val body = JSONObject()
            .put("summary", summary.trim())
            .put("description", description.trim())
        if (!seriesId.isNullOrBlank()) body.put("series_id", seriesId)
        if (!seriesTitle.isNullOrBlank()) body.put("series_title", seriesTitle)
        if (!seriesUrl.isNullOrBlank()) body.put("series_url", seriesUrl)

        val (statusCode, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/tickets")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }

        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (statusCode !in 200..299) {
            throw Exception(sanitizeError(json.optString("error", "Failed to submit ticket ($statusCode)")))
        }

        /**
         * A success reply must include a "ticket" object, and the summary is read from its
         * "issue_summary" field.
         */
        val ticketObj = json.getJSONObject("ticket")
        return CreatedTicket(
            id = ticketObj.optString("id", ""),
            ticketNumber = ticketObj.optInt("ticket_number", 0),
            summary = ticketObj.optString("issue_summary", ""),
            status = ticketObj.optString("status", "OPEN")
        )
    }

    /**
     * Fetches all tickets created by the currently logged-in user.
     */
    suspend fun getMyTickets(token: String): List<UserTicket> {
        // Returns only the tickets that belong to the user identified by the bearer token.
        val (statusCode, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/tickets/my")
                .header("Authorization", "Bearer $token")
                .get().build()
        }

        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (statusCode !in 200..299) {
            throw Exception(sanitizeError(json.optString("error", "Failed to load tickets ($statusCode)")))
        }

        // A missing "tickets" array returns an empty list at once instead of throwing.
        val arr = json.optJSONArray("tickets") ?: return emptyList()
        return (0 until arr.length()).map { idx ->
            val obj = arr.getJSONObject(idx)

            // Parse messages
            val messagesArr = obj.optJSONArray("messages")
            // Messages are optional per ticket, so a ticket without the array gets an empty
            // message list.
            val messagesList = mutableListOf<UserTicketMessage>()
            if (messagesArr != null) {
                for (k in 0 until messagesArr.length()) {
                    val mObj = messagesArr.getJSONObject(k)
                    messagesList.add(
                        UserTicketMessage(
                            id = mObj.optString("id", ""),
                            senderType = mObj.optString("sender_type", "ADMIN"),
                            senderEmail = mObj.optString("sender_email", ""),
                            messageType = mObj.optString("message_type", "UPDATE"),
                            message = mObj.optString("message", ""),
                            createdAt = mObj.optString("created_at", "")
                        )
                    )
                }
            }

            // isNull is true both for an absent key and for JSON null, so in either case
            // resolvedAt is null rather than an empty string.
            UserTicket(
                id = obj.optString("id", ""),
                ticketNumber = obj.optInt("ticket_number", 0),
                seriesTitle = obj.optString("series_title", ""),
                seriesUrl = obj.optString("series_url", ""),
                issueSummary = obj.optString("issue_summary", ""),
                issueDescription = obj.optString("issue_description", ""),
                solutionNotes = obj.optString("solution_notes", ""),
                status = obj.optString("status", "OPEN"),
                severity = obj.optString("severity", "NORMAL"),
                isAutoGenerated = obj.optBoolean("is_auto_generated", false),
                createdAt = obj.optString("created_at", ""),
                resolvedAt = if (obj.isNull("resolved_at")) null else obj.optString("resolved_at"),
                messages = messagesList
            )
        }
    }

    /**
     * Sends a reply message on a support ticket.
     */
    suspend fun replyToTicket(
        token: String,
        ticketId: String,
        message: String
    ): Boolean {
        // The reply text is trimmed before sending.
        val body = JSONObject().put("message", message.trim())
        val (statusCode, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/tickets/$ticketId/reply")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }

        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (statusCode !in 200..299) {
            throw Exception(sanitizeError(json.optString("error", "Failed to send reply ($statusCode)")))
        }
        // Success always returns true; every failure throws, so false is never returned.
        return true
    }

    /**
     * Fetches user subscription tier status and plan pricing.
     */
    suspend fun getUserTier(token: String): UserTierInfo {
        val (statusCode, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/user/tier")
                .header("Authorization", "Bearer $token")
                .get().build()
        }

        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (statusCode !in 200..299) {
            throw Exception(sanitizeError(json.optString("error", "Failed to retrieve account tier ($statusCode)")))
        }

        // "tier" is required and throws if missing, while "plans" is optional.
        val tierObj = json.getJSONObject("tier")
        val plansObj = json.optJSONObject("plans")

        // Parse monthly plan if available
        val monthlyPlanObj = plansObj?.optJSONObject("monthly")
        // Each plan is built only when its own object is present, and missing fields inside it
        // take the defaults shown; otherwise the plan is null.
        val monthlyPlan = if (plansObj != null && monthlyPlanObj != null) PlanPricingInfo(
            id = monthlyPlanObj.optString("id", "yata_pro_monthly"),
            name = monthlyPlanObj.optString("name", "Monthly"),
            regularPrice = monthlyPlanObj.optString("regular_price", "$1.99"),
            price = monthlyPlanObj.optString("price", "$1.49"),
            period = monthlyPlanObj.optString("period", "/ mo"),
            badge = monthlyPlanObj.optString("badge", "SAVE 25%"),
            subtitle = monthlyPlanObj.optString("subtitle", "Flexible billing")
        ) else null

        // Parse annual plan if available
        val annualPlanObj = plansObj?.optJSONObject("annual")
        val annualPlan = if (plansObj != null && annualPlanObj != null) PlanPricingInfo(
            id = annualPlanObj.optString("id", "yata_pro_annual"),
            name = annualPlanObj.optString("name", "Annual"),
            regularPrice = annualPlanObj.optString("regular_price", "$15.99"),
            price = annualPlanObj.optString("price", "$11.99"),
            period = annualPlanObj.optString("period", "/ yr"),
            badge = annualPlanObj.optString("badge", "SAVE 25%"),
            subtitle = annualPlanObj.optString("subtitle", "$0.99 / month")
        ) else null

        // Defaults describe a free account when the server leaves fields out; expiresAt follows
        // the same isNull rule as ticket dates.
        return UserTierInfo(
            tier = tierObj.optString("tier", "free"),
            isPro = tierObj.optBoolean("is_pro", false),
            hasAds = tierObj.optBoolean("has_ads", true),
            plan = tierObj.optString("plan", "free"),
            expiresAt = if (tierObj.isNull("expires_at")) null else tierObj.optString("expires_at"),
            daysRemaining = tierObj.optInt("days_remaining", 0),
            maxTrackedSeries = tierObj.optInt("max_tracked_series", 25),
            syncIntervalMinutes = tierObj.optInt("sync_interval_minutes", 360),
            cloudBackupsLimit = tierObj.optInt("cloud_backups_limit", 2),
            monthlyPlan = monthlyPlan,
            annualPlan = annualPlan
        )
    }

    /**
     * Verifies a purchase with the backend server and returns the updated tier.
     */
    suspend fun verifyBillingPurchase(
        token: String,
        productId: String,
        orderId: String,
        purchaseToken: String
    ): UserTierInfo {
        val body = JSONObject()
            .put("product_id", productId)
            .put("order_id", orderId)
            .put("purchase_token", purchaseToken)

        val (statusCode, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/billing/verify")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonMedia)).build()
        }

        val json = JSONObject(responseStr.ifEmpty { "{}" })
        if (statusCode !in 200..299) {
            throw Exception(sanitizeError(json.optString("error", "Purchase verification failed ($statusCode)")))
        }

        val tierObj = json.getJSONObject("tier")
        // The defaults here differ from getUserTier and describe a paid account, because a
        // verified purchase is expected to return one. Plan pricing is not parsed from this reply.
        return UserTierInfo(
            tier = tierObj.optString("tier", "pro"),
            isPro = tierObj.optBoolean("is_pro", true),
            hasAds = tierObj.optBoolean("has_ads", false),
            plan = tierObj.optString("plan", "annual"),
            expiresAt = if (tierObj.isNull("expires_at")) null else tierObj.optString("expires_at"),
            daysRemaining = tierObj.optInt("days_remaining", 365),
            maxTrackedSeries = tierObj.optInt("max_tracked_series", 500),
            syncIntervalMinutes = tierObj.optInt("sync_interval_minutes", 60),
            cloudBackupsLimit = tierObj.optInt("cloud_backups_limit", -1)
        )
    }

    /**
     * Retrieves the list of recommended manga/novel sources from the backend.
     */
    suspend fun getRecommendedSources(): List<RecommendedSource> {
        // The status code is not checked; an unusable body yields an empty list
        val (_, responseStr) = executeWithFallback { base ->
            Request.Builder()
                .url("$base/api/v1/recommendations/sources")
                .get().build()
        }

        // The endpoint needs no auth header. Any status is parsed, and an empty or "sources"-less
        // body gives an empty list; a non-JSON body still throws here.
        val json = JSONObject(responseStr.ifEmpty { "{}" })
        val arr = json.optJSONArray("sources") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            // A missing name falls back to the domain, and a missing url is the domain prefixed
            // with the https scheme.
            RecommendedSource(
                domain = s.optString("domain", ""),
                name = s.optString("name", s.optString("domain", "")),
                url = s.optString("url", "https://${s.optString("domain", "")}"),
                tag = s.optString("tag", "Popular Source")
            )
        }
    }

    /**
     * Holds the endpoint list and the error masker, so both can be used without a client instance.
     */
    companion object {
        /** The setting yata.server.endpoints (comma separated) replaces the list, e.g. for a local server. */
        val SERVER_ENDPOINTS: List<String>
            get() = System.getProperty("yata.server.endpoints")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: listOf("https://api.primary.example", "https://api.backup.example")

        /**
         * Scans raw system exception messages,
         * swaps out server hosts, Tailscale domains and IPv4 addresses with a generic 'server' keyword,
         * and maps common network failures to short user-facing messages.
         */
        fun sanitizeError(raw: String?): String {
            // A null or blank message maps to a fixed text, which also covers an empty "error"
            // field that reaches a caller.
            if (raw == null || raw.isBlank()) return "Unable to connect to server"
            
            var sanitized: String = raw
            // 1. Mask defined server base URLs (http/https & raw hostnames)
            for (url in SERVER_ENDPOINTS) {
                // A URL that fails to parse simply skips host masking; the full base URL is still
                // replaced just below.
                val host = try {
                    URI(url).host
                } catch (e: Exception) {
                    null
                }
                if (!host.isNullOrEmpty()) {
                    // The host is masked before the full URL, so a host match inside the URL is
                    // already replaced by then.
                    sanitized = sanitized.replace(host, "server", ignoreCase = true)
                }
                sanitized = sanitized.replace(url, "server", ignoreCase = true)
            }
            
            // 2. Mask the primary domain and any domains ending in tailscale suffixes
            sanitized = sanitized.replace("api.primary.example", "server", ignoreCase = true)
            // Matches any dotted name ending in ".ts.net", so the whole name, not only its suffix,
            // becomes "server".
            sanitized = sanitized.replace(Regex("[a-zA-Z0-9.-]+\\.ts\\.net"), "server")
            
            // 3. Mask bare IP Addresses (IPv4)
            sanitized = sanitized.replace(Regex("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d+)?\\b"), "server")
            
            // 4. Strip anything that looks like a leftover URL protocol
            sanitized = sanitized.replace(Regex("https?://[^\\s/]+"), "server")

            // 5. Replace raw socket and network exceptions with user-facing messages
            return when {
                // Branches are tested in order and the first match wins. A message containing both
                // "Failed to connect" and "timeout" maps to "Could not connect to server." rather
                // than the timeout text.
                sanitized.contains("Unable to resolve host", ignoreCase = true) || 
                sanitized.contains("No address associated with hostname", ignoreCase = true) || 
                sanitized.contains("UnknownHostException", ignoreCase = true) -> {
                    "Unable to reach server. Please check your internet connection."
                }
                sanitized.contains("Failed to connect", ignoreCase = true) || 
                sanitized.contains("Connection refused", ignoreCase = true) || 
                sanitized.contains("ConnectException", ignoreCase = true) -> {
                    "Could not connect to server."
                }
                // The timeout match is case-insensitive, so "SocketTimeoutException" already
                // matches the first test.
                sanitized.contains("timeout", ignoreCase = true) || 
                sanitized.contains("SocketTimeoutException", ignoreCase = true) -> {
                    "Connection timed out."
                }
                // "Cert" also matches words such as "certificate", and "SSL" matches class names
                // that contain it.
                sanitized.contains("SSL", ignoreCase = true) || 
                sanitized.contains("Cert", ignoreCase = true) -> {
                    "Secure connection could not be established."
                }
                // Text that matches no branch is returned trimmed, after the hosts and addresses
                // in it have been masked.
                sanitized.contains("Connection reset", ignoreCase = true) || 
                sanitized.contains("broken pipe", ignoreCase = true) -> {
                    "Connection was interrupted."
                }
                else -> sanitized.trim()
            }
        }
    }
}
