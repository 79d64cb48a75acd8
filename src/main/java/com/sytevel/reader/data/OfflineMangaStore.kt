/*
 * Keeps this reader's local state on the device: account, tier, pricing and reading settings live
 * in one private SharedPreferences file, the series list in a JSON cache file, and downloaded
 * chapters in per-episode folders under the app's files directory. Read-state changes made offline
 * go into a JSON queue stored in the preferences. That queue is laid over the cached list when it
 * is loaded and later sent to the server in order. Downloads are gated three ways: a free-chapter
 * limit, bonus tickets earned from rewarded ads (capped per day and by a cooldown), and a
 * Wi-Fi-only setting. A folder is treated as downloaded only once its ".complete" marker exists.
 */
package com.sytevel.reader.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.PlanPricingInfo
import com.sytevel.reader.api.YataApiClient
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no fields besides the preferences handle and the two file locations, so separate instances
 * over the same Context read and write the same stored state.
 */
class OfflineMangaStore(private val context: Context) {

    /**
     * Every getter and setter below uses this file, and each setter commits on its own with
     * apply(). A group of setters is therefore not one atomic write.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("yata_reader_prefs", Context.MODE_PRIVATE)

    /**
     * The folder is created when the store is built, so the download code can use rootDir without
     * checking it first; clearAllDownloads creates it again after wiping it.
     */
    private val rootDir: File = File(context.filesDir, "manga").apply { mkdirs() }
    /**
     * The raw series JSON as last saved. loadSeriesCache parses it, and injectDemoSeries rewrites
     * it.
     */
    private val seriesCacheFile: File = File(context.filesDir, "series_cache.json")

    // --- Tier / Monetization State ---
    fun getUserTier(): String = prefs.getString("user_tier", "free") ?: "free"
    fun setUserTier(tier: String) = prefs.edit().putString("user_tier", tier).apply()

    fun isPro(): Boolean = prefs.getBoolean("is_pro", false)
    fun setPro(pro: Boolean) = prefs.edit().putBoolean("is_pro", pro).apply()

    fun getHasAds(): Boolean = prefs.getBoolean("has_ads", true)
    fun setHasAds(ads: Boolean) = prefs.edit().putBoolean("has_ads", ads).apply()

    fun getTierExpiresAt(): String = prefs.getString("tier_expires_at", "") ?: ""
    fun setTierExpiresAt(date: String) = prefs.edit().putString("tier_expires_at", date).apply()

    fun getTierDaysRemaining(): Int = prefs.getInt("tier_days_remaining", 0)
    fun setTierDaysRemaining(days: Int) = prefs.edit().putInt("tier_days_remaining", days).apply()

    fun getAppLanguage(): String = prefs.getString("app_language", "auto") ?: "auto"
    fun setAppLanguage(lang: String) = prefs.edit().putString("app_language", lang).apply()

    fun getHasSeenOnboarding(): Boolean = prefs.getBoolean("has_seen_onboarding_v1", false)
    fun setHasSeenOnboarding(seen: Boolean) = prefs.edit().putBoolean("has_seen_onboarding_v1", seen).apply()

    // --- Reading Sync Memory ---
    fun getEpisodeLastPage(episodeId: String): Int = prefs.getInt("ep_page_$episodeId", 0)
    fun getEpisodeLastOffset(episodeId: String): Int = prefs.getInt("ep_offset_$episodeId", 0)
    /**
     * Records which episode of the series was opened last, plus the page and scroll position
     * within that episode. Negative page or offset values are stored as 0. Page and offset keys
     * use only the episode id, so they are read back without the series id.
     */
    fun saveReadingPosition(seriesId: String, episodeId: String, pageIndex: Int, scrollOffset: Int = 0) {
        prefs.edit()
            .putString("series_last_ep_$seriesId", episodeId)
            .putInt("ep_page_$episodeId", maxOf(0, pageIndex))
            .putInt("ep_offset_$episodeId", maxOf(0, scrollOffset))
            .apply()
    }
    /**
     * Returns null when this series has never been saved with saveReadingPosition.
     */
    fun getSeriesLastReadEpisode(seriesId: String): String? = prefs.getString("series_last_ep_$seriesId", null)

    // --- Dynamic Pricing Tiers ---
    fun getMonthlyRegularPrice(): String = prefs.getString("monthly_regular_price", "$1.99") ?: "$1.99"
    fun setMonthlyRegularPrice(s: String) = prefs.edit().putString("monthly_regular_price", s).apply()

    fun getMonthlyPromoPrice(): String = prefs.getString("monthly_promo_price", "$1.49") ?: "$1.49"
    fun setMonthlyPromoPrice(s: String) = prefs.edit().putString("monthly_promo_price", s).apply()

    fun getMonthlyBadge(): String = prefs.getString("monthly_badge", "SAVE 25%") ?: "SAVE 25%"
    fun setMonthlyBadge(s: String) = prefs.edit().putString("monthly_badge", s).apply()

    fun getMonthlySubtitle(): String = prefs.getString("monthly_subtitle", "Flexible billing") ?: "Flexible billing"
    fun setMonthlySubtitle(s: String) = prefs.edit().putString("monthly_subtitle", s).apply()

    fun getAnnualRegularPrice(): String = prefs.getString("annual_regular_price", "$15.99") ?: "$15.99"
    fun setAnnualRegularPrice(s: String) = prefs.edit().putString("annual_regular_price", s).apply()

    fun getAnnualPromoPrice(): String = prefs.getString("annual_promo_price", "$11.99") ?: "$11.99"
    fun setAnnualPromoPrice(s: String) = prefs.edit().putString("annual_promo_price", s).apply()

    fun getAnnualBadge(): String = prefs.getString("annual_badge", "SAVE 25%") ?: "SAVE 25%"
    fun setAnnualBadge(s: String) = prefs.edit().putString("annual_badge", s).apply()

    fun getAnnualSubtitle(): String = prefs.getString("annual_subtitle", "$0.99 / month") ?: "$0.99 / month"
    fun setAnnualSubtitle(s: String) = prefs.edit().putString("annual_subtitle", s).apply()

    /**
     * A null plan leaves that plan's four stored strings as they were. A non-null plan overwrites
     * all four, badge and subtitle included.
     */
    fun updatePricingPlans(monthly: PlanPricingInfo?, annual: PlanPricingInfo?) {
        monthly?.let {
            setMonthlyRegularPrice(it.regularPrice)
            setMonthlyPromoPrice(it.price)
            setMonthlyBadge(it.badge)
            setMonthlySubtitle(it.subtitle)
        }
        annual?.let {
            setAnnualRegularPrice(it.regularPrice)
            setAnnualPromoPrice(it.price)
            setAnnualBadge(it.badge)
            setAnnualSubtitle(it.subtitle)
        }
    }

    // --- Daily Rewarded limits & Ad Tickets ---
    fun getBonusDownloadTickets(): Int = prefs.getInt("bonus_download_tickets", 0)
    /**
     * Negative counts are stored as 0, so decrementing at zero cannot leave a negative balance.
     */
    fun setBonusDownloadTickets(tickets: Int) = prefs.edit().putInt("bonus_download_tickets", maxOf(0, tickets)).apply()

    /**
     * Runs the day check first, so the first call after the date changes returns 0 rather than
     * yesterday's count.
     */
    fun getRewardedAdsWatchedToday(): Int {
        checkAndResetDailyCounter()
        return prefs.getInt("ads_watched_today", 0)
    }
    private fun setRewardedAdsWatchedToday(count: Int) = prefs.edit().putInt("ads_watched_today", count).apply()

    fun getLastRewardedAdTimestamp(): Long = prefs.getLong("last_ad_timestamp", 0L)
    private fun setLastRewardedAdTimestamp(timestamp: Long) = prefs.edit().putLong("last_ad_timestamp", timestamp).apply()

    /**
     * Uses the device's default time zone, so the daily counter rolls over at local midnight.
     * Locale.US keeps the digits ASCII, so the string compares the same way under any app
     * language.
     */
    private fun getTodayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }

    /**
     * Resets only when the stored day differs from today. On first use the stored day is empty,
     * which also triggers the reset, and the counter starts at 0.
     */
    private fun checkAndResetDailyCounter() {
        val today = getTodayDateString()
        val lastDay = prefs.getString("last_ad_day", "") ?: ""
        if (lastDay != today) {
            prefs.edit()
                .putString("last_ad_day", today)
                .putInt("ads_watched_today", 0)
                .apply()
        }
    }

    /**
     * Checks the daily cap before the cooldown, so once 8 ads have been watched the cap message
     * wins even if the cooldown is still running. The second value of the pair is a user-facing
     * message, or "OK" when watching is allowed.
     */
    fun canWatchRewardedAd(): Pair<Boolean, String> {
        checkAndResetDailyCounter()
        val watched = prefs.getInt("ads_watched_today", 0)
        if (watched >= MAX_DAILY_REWARDED_ADS) {
            return Pair(false, "Daily limit reached ($MAX_DAILY_REWARDED_ADS/$MAX_DAILY_REWARDED_ADS ads today). Resets tomorrow.")
        }
        val lastTime = getLastRewardedAdTimestamp()
        val now = System.currentTimeMillis()
        // The stored timestamp defaults to 0, so before the first ad this difference is huge and
        // the cooldown passes. Example: if the last ad ended 12 s ago, secondsDiff is 12 and the
        // message asks the user to wait 18s.
        val secondsDiff = (now - lastTime) / 1000L
        if (secondsDiff < AD_COOLDOWN_SECONDS) {
            val remaining = AD_COOLDOWN_SECONDS - secondsDiff
            return Pair(false, "Please wait ${remaining}s before watching another video.")
        }
        return Pair(true, "OK")
    }

    /**
     * Does not call canWatchRewardedAd itself. It bumps today's count, restarts the cooldown from
     * now and adds CHAPTERS_PER_AD tickets. Example: with 3 tickets it stores and returns 8.
     */
    fun recordRewardedAdWatched(): Int {
        checkAndResetDailyCounter()
        val watched = prefs.getInt("ads_watched_today", 0)
        setRewardedAdsWatchedToday(watched + 1)
        setLastRewardedAdTimestamp(System.currentTimeMillis())
        val newTickets = getBonusDownloadTickets() + CHAPTERS_PER_AD
        setBonusDownloadTickets(newTickets)
        return newTickets
    }

    /**
     * A null expiry is stored as an empty string, matching getTierExpiresAt's default.
     */
    fun updateTierInfo(tier: String, isProUser: Boolean, adsEnabled: Boolean, expiresAt: String?, daysRemaining: Int) {
        setUserTier(tier)
        setPro(isProUser)
        setHasAds(adsEnabled)
        setTierExpiresAt(expiresAt ?: "")
        setTierDaysRemaining(daysRemaining)
    }

    /**
     * Walks the folders on every call, two levels deep (series, then episode), and counts only
     * episodes that carry the ".complete" marker. Interrupted downloads are not counted. Demo
     * episodes written by ensureDemoPages carry the marker too, so they are counted.
     */
    fun countDownloadedEpisodes(): Int {
        var count = 0
        rootDir.listFiles()?.forEach { seriesDir ->
            if (seriesDir.isDirectory) {
                seriesDir.listFiles()?.forEach { epDir ->
                    if (epDir.isDirectory && File(epDir, ".complete").exists()) {
                        count++
                    }
                }
            }
        }
        return count
    }

    /**
     * Pro users are never limited. Free users may download while under 10 stored chapters, and
     * after that only while they hold at least one ticket. Example: 10 stored and 0 tickets
     * returns false.
     */
    fun canDownloadMoreEpisodes(currentDownloadedCount: Int = countDownloadedEpisodes()): Boolean {
        if (isPro()) return true
        if (currentDownloadedCount < BASE_FREE_CHAPTER_LIMIT) return true
        val tickets = getBonusDownloadTickets()
        return tickets > 0
    }

    /**
     * Called after the new episode's marker has been written, so the count already includes it.
     * This is why the test is "greater than" where the check before downloading uses "less than".
     * Example: 9 stored before plus 1 new gives 10, so no ticket is used. 10 stored before plus 1
     * new gives 11, so one ticket is used.
     */
    fun consumeDownloadTicketIfNeeded(currentDownloadedCount: Int = countDownloadedEpisodes()) {
        if (isPro()) return
        if (currentDownloadedCount > BASE_FREE_CHAPTER_LIMIT) {
            val tickets = getBonusDownloadTickets()
            if (tickets > 0) {
                setBonusDownloadTickets(tickets - 1)
            }
        }
    }

    companion object {
        /**
         * With these values a free user can earn at most 8 × 5 = 40 extra chapters per day on top
         * of the 10 stored chapters allowed without tickets.
         */
        const val BASE_FREE_CHAPTER_LIMIT = 10
        const val CHAPTERS_PER_AD = 5
        const val MAX_DAILY_REWARDED_ADS = 8
        const val AD_COOLDOWN_SECONDS = 30L
    }

    // --- Preferences ---
    fun getSessionToken(): String = prefs.getString("session_token", "") ?: ""
    fun setSessionToken(token: String) = prefs.edit().putString("session_token", token).apply()

    fun getUserEmail(): String = prefs.getString("user_email", "") ?: ""
    fun setUserEmail(email: String) = prefs.edit().putString("user_email", email).apply()

    fun getWifiOnlyDownload(): Boolean = prefs.getBoolean("wifi_only_download", true)
    fun setWifiOnlyDownload(value: Boolean) = prefs.edit().putBoolean("wifi_only_download", value).apply()

    fun getLibrarySort(): String = prefs.getString("library_sort", "latest") ?: "latest"
    fun setLibrarySort(value: String) = prefs.edit().putString("library_sort", value).apply()

    fun getDefaultKeepAll(): Boolean = prefs.getBoolean("default_keep_all", false)
    fun setDefaultKeepAll(value: Boolean) = prefs.edit().putBoolean("default_keep_all", value).apply()

    fun getAutoScrollSpeed(): Float = prefs.getFloat("autoscroll_speed", 1.0f)
    fun setAutoScrollSpeed(value: Float) = prefs.edit().putFloat("autoscroll_speed", value).apply()

    fun getNovelFontSize(): Float = prefs.getFloat("novel_font_size", 16.0f)
    fun setNovelFontSize(value: Float) = prefs.edit().putFloat("novel_font_size", value).apply()

    fun getNovelFontFamily(): String = prefs.getString("novel_font_family", "serif") ?: "serif"
    fun setNovelFontFamily(value: String) = prefs.edit().putString("novel_font_family", value).apply()

    fun getNovelTheme(): String = prefs.getString("novel_theme", "dark") ?: "dark"
    fun setNovelTheme(value: String) = prefs.edit().putString("novel_theme", value).apply()

    /**
     * Clears the session, the tier state, tickets and the pending read queue. Reading positions,
     * pricing strings, reader settings, ad counters and downloaded files are left in place.
     */
    fun logout() {
        prefs.edit()
            .remove("session_token")
            .remove("user_email")
            .remove("pending_reads")
            .remove("user_tier")
            .remove("is_pro")
            .remove("has_ads")
            .remove("tier_expires_at")
            .remove("tier_days_remaining")
            .remove("bonus_download_tickets")
            .apply()
        // The series cache is deleted together with the queue, so a later account does not start
        // with the previous account's list.
        seriesCacheFile.delete()
    }

    // --- Series Cache ---
    fun saveSeriesCache(rawJson: String) {
        // Any failure is swallowed, so the cache that was there before may remain.
        try {
            // Writing to a side file and renaming it means a crash mid-write leaves the old cache
            // whole instead of a truncated one.
            val temp = File(context.filesDir, "series_cache.json.tmp")
            temp.writeText(rawJson)
            // If the rename fails, the cache is written directly and the side file removed.
            if (!temp.renameTo(seriesCacheFile)) {
                seriesCacheFile.writeText(rawJson)
                temp.delete()
            }
        } catch (e: Exception) {
            // Cache write failures are not fatal
        }
    }

    /**
     * Returns an empty list when the file is missing or when reading or parsing throws. Callers
     * cannot tell "no cache" from "broken cache".
     */
    fun loadSeriesCache(apiClient: YataApiClient): List<MangaSeries> {
        return try {
            if (!seriesCacheFile.exists()) return emptyList()
            val rawJson = seriesCacheFile.readText()
            // Queued offline read changes are laid over the parsed list, so the UI shows them
            // before they reach the server.
            applyPendingReads(apiClient.parseSeriesList(rawJson))
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Also drops unsent read changes, since they would no longer have a cached list to apply to.
     */
    fun clearSeriesCache() {
        seriesCacheFile.delete()
        prefs.edit().remove("pending_reads").apply()
    }

    // --- Pending Reads Offline Queue ---
    private fun readPending(): JSONObject {
        // Missing or malformed stored JSON yields an empty queue instead of an error. The next
        // write then replaces the bad value.
        return try {
            val raw = prefs.getString("pending_reads", "{}") ?: "{}"
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * The queue is keyed by episode id, so a newer change for the same episode replaces the older
     * entry instead of adding to it.
     */
    fun queueReadChange(episodeId: String, isRead: Boolean, lastPage: Int = 0) {
        val pending = readPending()
        pending.put(
            episodeId,
            JSONObject()
                .put("is_read", isRead)
                .put("last_page", lastPage)
        )
        prefs.edit().putString("pending_reads", pending.toString()).apply()
    }

    /**
     * Returns the same list object when the queue is empty. Otherwise it builds copies in which
     * only queued episodes differ.
     */
    fun applyPendingReads(list: List<MangaSeries>): List<MangaSeries> {
        val pending = readPending()
        if (pending.length() == 0) return list
        return list.map { series ->
            series.copy(
                episodes = series.episodes.map { ep ->
                    val override = pending.optJSONObject(ep.id)
                    // A field missing from the entry falls back to the episode's current value.
                    // For example, an entry without "last_page" keeps ep.lastPageRead.
                    if (override != null) {
                        ep.copy(
                            isRead = override.optBoolean("is_read", ep.isRead),
                            lastPageRead = override.optInt("last_page", ep.lastPageRead)
                        )
                    } else ep
                }
            )
        }
    }

    /**
     * Sends a snapshot of the queue. An entry is removed only after its server call returns, and
     * the loop stops at the first failure, so unsent changes keep their place for the next flush.
     */
    suspend fun flushPendingReads(apiClient: YataApiClient, token: String) {
        // Works on a snapshot. The key list is fixed before any network call, so entries queued
        // during the loop wait for the next flush.
        val pending = readPending()
        val keys = pending.keys().asSequence().toList()
        val sent = mutableMapOf<String, String>()
        for (key in keys) {
            // A value that is not a JSON object is skipped and left in the queue.
            val obj = pending.optJSONObject(key) ?: continue
            try {
                // These defaults match what queueReadChange writes, except that a missing
                // "is_read" is sent as true.
                val isRead = obj.optBoolean("is_read", true)
                val lastPage = obj.optInt("last_page", 0)
                apiClient.markEpisodeRead(token, key, isRead, lastPage)
                sent[key] = obj.toString()
            } catch (e: Exception) {
                // stop on first failure; the remaining entries stay queued
                break
            }
        }
        // The stored queue is read again, since changes (or a logout) may have come in while the
        // calls ran; only entries still as they were sent are removed from it.
        val current = readPending()
        // Entries are compared as JSON strings. If the same episode was queued again with
        // different values while its call ran, the newer entry survives.
        sent.forEach { (key, value) -> if (current.optJSONObject(key)?.toString() == value) current.remove(key) }
        prefs.edit().putString("pending_reads", current.toString()).apply()
    }

    // --- Downloads Management ---
    fun isOnWifiOrUnmetered(): Boolean {
        // Returns false whenever the service, an active network or its capabilities are
        // unavailable, so an unknown connection counts as metered.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Wi-Fi counts even when it is flagged as metered. Any other transport counts only when it
        // is not metered.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * The override is checked first, then the user's setting (on by default), and only then the
     * live network state.
     */
    fun canDownloadNow(ignoreWifiRestriction: Boolean = false): Boolean {
        if (ignoreWifiRestriction) return true
        if (!getWifiOnlyDownload()) return true
        return isOnWifiOrUnmetered()
    }

    /**
     * Only builds the path and creates nothing. Ids are used as folder names exactly as they are
     * given.
     */
    fun getEpisodeDir(seriesId: String, episodeId: String): File {
        return File(File(rootDir, seriesId), episodeId)
    }

    fun isEpisodeDownloaded(seriesId: String, episodeId: String): Boolean {
        val dir = getEpisodeDir(seriesId, episodeId)
        // Needs the completion marker and also some content: at least one "page_" file for manga
        // or "content.json" for a novel. A marker alone in an otherwise empty folder does not
        // count.
        return File(dir, ".complete").exists() && (
            dir.listFiles()?.count { it.name.startsWith("page_") } ?: 0 > 0 || File(dir, "content.json").exists()
        )
    }

    fun isNovelEpisode(seriesId: String, episodeId: String): Boolean {
        val dir = getEpisodeDir(seriesId, episodeId)
        return File(dir, "content.json").exists()
    }

    fun getDownloadedNovelParagraphs(seriesId: String, episodeId: String): List<String> {
        val dir = getEpisodeDir(seriesId, episodeId)
        val file = File(dir, "content.json")
        if (!file.exists()) return emptyList()
        return try {
            val json = JSONObject(file.readText())
            val arr = json.optJSONArray("paragraphs") ?: JSONArray()
            // A missing "paragraphs" array, or a file that cannot be parsed, gives an empty list
            // rather than an error.
            MutableList(arr.length()) { idx -> arr.getString(idx) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getDownloadedEpisodePages(seriesId: String, episodeId: String): List<File> {
        val dir = getEpisodeDir(seriesId, episodeId)
        if (!dir.exists()) return emptyList()
        // Sorting by name matches page order because downloads use three-digit zero-padded names,
        // so "page_010" sorts after "page_009". A missing folder or a failed listing gives an
        // empty list.
        return dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("page_") }
            ?.sortedBy { it.name }
            .orEmpty()
    }

    fun deleteEpisodeFiles(seriesId: String, episodeId: String) {
        val dir = getEpisodeDir(seriesId, episodeId)
        if (dir.exists()) dir.deleteRecursively()
    }

    fun deleteSeriesFiles(seriesId: String) {
        val dir = File(rootDir, seriesId)
        if (dir.exists()) dir.deleteRecursively()
    }

    fun getTotalStorageMB(): Double {
        var bytes = 0L
        rootDir.walkTopDown().forEach { file ->
            if (file.isFile) bytes += file.length()
        }
        // Example: 3,145,728 bytes of files under the downloads root give 3.0.
        return bytes / (1024.0 * 1024.0)
    }

    /**
     * Recreates the root right after deleting it, because the other methods assume it exists.
     */
    fun clearAllDownloads() {
        rootDir.deleteRecursively()
        rootDir.mkdirs()
    }

    /**
     * Throws DownloadLimitException when the free limit is hit with no tickets, and
     * IllegalStateException when Wi-Fi-only blocks the download or no pages come back. Network and
     * HTTP failures propagate as exceptions. It returns true once the episode is stored, and runs
     * on the IO dispatcher because every step blocks.
     */
    suspend fun downloadEpisode(
        apiClient: YataApiClient,
        token: String,
        seriesId: String,
        episode: EpisodeItem,
        forceManual: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        // An episode already stored returns before any limit or network check, so downloading it
        // again costs no ticket.
        if (isEpisodeDownloaded(seriesId, episode.id)) return@withContext true

        if (!isEpisodeDownloaded(seriesId, episode.id)) {
            // The count taken here, before the new episode is added, is the one passed to the
            // limit check.
            val currentCount = countDownloadedEpisodes()
            if (!canDownloadMoreEpisodes(currentCount)) {
                throw DownloadLimitException("Download limit reached ($currentCount/$BASE_FREE_CHAPTER_LIMIT stored). Watch a short video for +$CHAPTERS_PER_AD chapters or upgrade to Pro!")
            }
        }

        // forceManual lets a user-started download bypass the Wi-Fi-only setting but not the
        // chapter limit.
        if (!canDownloadNow(ignoreWifiRestriction = forceManual)) {
            throw IllegalStateException("Wi-Fi only mode is enabled. Connect to Wi-Fi or toggle off in Settings.")
        }

        // The result decides the branch below: text paragraphs are stored as one JSON file, image
        // URLs as numbered files.
        val chapterInfo = apiClient.getChapterPages(token, episode.chapterUrl)

        val dir = getEpisodeDir(seriesId, episode.id)
        dir.mkdirs()

        // Any paragraph content is stored as a novel even if isNovel is false. An empty chapter
        // title falls back to the episode's own title.
        if (chapterInfo.isNovel || chapterInfo.paragraphs.isNotEmpty()) {
            val contentFile = File(dir, "content.json")
            val paragraphsArray = JSONArray()
            chapterInfo.paragraphs.forEach { paragraphsArray.put(it) }
            val contentJson = JSONObject()
                .put("title", chapterInfo.title.ifEmpty { episode.chapterTitle })
                .put("paragraphs", paragraphsArray)
            contentFile.writeText(contentJson.toString())

            val complete = File(dir, ".complete")
            // The marker is written only after content.json, so an interrupted write never looks
            // finished.
            complete.writeText("novel")
            // Recounts from disk, now including this episode, before deciding whether a ticket is
            // used.
            consumeDownloadTicketIfNeeded()
            return@withContext true
        }

        if (chapterInfo.pages.isEmpty()) {
            throw IllegalStateException("No pages found for this chapter.")
        }

        chapterInfo.pages.forEachIndexed { index, url ->
            val outputFile = File(dir, String.format("page_%03d.jpg", index + 1))
            // Pages already saved with data are skipped. A retry after a failure only fetches the
            // pages that are missing or empty.
            if (!outputFile.exists() || outputFile.length() == 0L) {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", chapterInfo.userAgent)
                    .header("Referer", chapterInfo.referer)
                    .header("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
                    .build()

                // The call runs synchronously on this IO thread. use() closes the response on
                // every path, including the throws inside.
                apiClient.httpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw Exception("Failed to download image ${index + 1} (${resp.code})")
                    val bytes = resp.body?.bytes() ?: byteArrayOf()
                    if (bytes.isEmpty()) throw Exception("Received empty image for page ${index + 1}")
                    outputFile.writeBytes(bytes)
                }
            }
        }

        // Written only after every page has succeeded. A thrown page failure leaves the folder
        // without a marker, so it is neither counted nor treated as downloaded.
        val complete = File(dir, ".complete")
        complete.writeText("ok")
        consumeDownloadTicketIfNeeded()
        true
    }

    /**
     * Trims old downloads and fetches upcoming ones for one series, then returns how many episodes
     * were newly downloaded. A failure on one episode is skipped and the next is tried, so the
     * count can be lower than the number attempted.
     */
    suspend fun syncSeriesDownloads(
        apiClient: YataApiClient,
        token: String,
        series: MangaSeries,
        onProgress: ((String) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) {
        // Respects the Wi-Fi-only setting with no manual override, and returns 0 without trimming
        // anything when it blocks.
        if (!canDownloadNow()) return@withContext 0
        // Sorting by chapter number makes "last" below mean the highest-numbered chapters.
        val eligibleEpisodes = series.episodes
            .filter { it.chapterNumber >= series.startChapter }
            .sortedBy { it.chapterNumber }

        // Trimming applies only when the series keeps neither all episodes nor downloads
        // everything.
        if (!series.keepAllEpisodes && !series.downloadAll) {
            val readEpisodes = eligibleEpisodes.filter { it.isRead }
            if (readEpisodes.size > 5) {
                // Keeps the 5 highest-numbered read chapters and deletes the rest. Example: 8 read
                // chapters numbered 1 to 8 lose the files for 1, 2 and 3.
                val toDelete = readEpisodes.dropLast(5)
                toDelete.forEach {
                    if (isEpisodeDownloaded(series.id, it.id)) deleteEpisodeFiles(series.id, it.id)
                }
            }
            // Chapters before the series' start chapter are removed from disk entirely.
            val previousEpisodesLocal = series.episodes.filter { it.chapterNumber < series.startChapter }
            previousEpisodesLocal.forEach {
                if (isEpisodeDownloaded(series.id, it.id)) deleteEpisodeFiles(series.id, it.id)
            }
        }

        // Without downloadAll, only the next 5 unread chapters from the start chapter on are
        // fetched. Any that are already stored are skipped in the loop below, but still count
        // toward the 5.
        val targetEpisodes = if (series.downloadAll) {
            eligibleEpisodes
        } else {
            eligibleEpisodes.filterNot { it.isRead }.take(5)
        }

        var downloadedCount = 0
        for (ep in targetEpisodes) {
            // Checked again before each episode, so losing Wi-Fi mid-sync stops the loop.
            if (!canDownloadNow()) break
            if (isEpisodeDownloaded(series.id, ep.id)) continue
            // Limit errors are swallowed here like network errors.
            try {
                onProgress?.invoke("Downloading ${series.title} - Ch. ${formatCh(ep.chapterNumber)}...")
                val success = downloadEpisode(apiClient, token, series.id, ep)
                if (success) downloadedCount++
            } catch (e: Exception) {
                // Skip this episode and go on with the next one
            }
        }
        downloadedCount
    }

    /**
     * Whole numbers lose the decimal part: 12.0 gives "12", while 12.5 stays "12.5".
     */
    internal fun formatCh(num: Double): String {
        return if (num % 1.0 == 0.0) num.toInt().toString() else num.toString()
    }

    /**
     * Draws five placeholder pages as JPEG files in the episode folder and marks it complete.
     * Nothing is fetched from the network.
     */
    fun ensureDemoPages(seriesId: String, episodeId: String) {
        val dir = getEpisodeDir(seriesId, episodeId)
        if (!dir.exists()) dir.mkdirs()
        val complete = File(dir, ".complete")
        // A finished episode is never redrawn.
        if (complete.exists()) return

        // Generate 5 placeholder comic pages
        val titles = listOf(
            "Pepper & Carrot — Episode Cover",
            "Panel 1: The Magic Potion Workshop",
            "Panel 2: Brewing in Progress",
            "Panel 3: Flying High Above the Valley",
            "Panel 4: Safe Landing & New Adventures"
        )

        try {
            titles.forEachIndexed { index, title ->
                val file = File(dir, String.format(Locale.US, "page_%03d.jpg", index + 1))
                // Pages left by an earlier partial run are kept, and only the missing ones are
                // drawn.
                if (file.exists()) return@forEachIndexed

                val width = 1080
                val height = 1600
                // Each page is an ARGB_8888 bitmap of 1080 × 1600 × 4 = 6,912,000 bytes. It is
                // recycled once saved, before the next page is drawn.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                // Background gradient, one per page
                val gradientColors = when (index) {
                    0 -> intArrayOf(0xFF1E1B4B.toInt(), 0xFF312E81.toInt())
                    1 -> intArrayOf(0xFF1E293B.toInt(), 0xFF0F172A.toInt())
                    2 -> intArrayOf(0xFF14532D.toInt(), 0xFF064E3B.toInt())
                    3 -> intArrayOf(0xFF1E3A8A.toInt(), 0xFF172554.toInt())
                    else -> intArrayOf(0xFF701A75.toInt(), 0xFF4A044E.toInt())
                }
                // A vertical gradient from the top colour to the bottom colour, with one colour
                // pair per page index. Index 4 and above use the last pair.
                paint.shader = LinearGradient(
                    0f, 0f, 0f, height.toFloat(),
                    gradientColors[0], gradientColors[1],
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
                // The shader is cleared so later solid-colour drawing does not reuse the gradient.
                paint.shader = null

                // Gold border
                paint.color = 0xFFD4AF37.toInt()
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 6f
                // The border sits 40 px inside every edge of the 1080 × 1600 page.
                canvas.drawRoundRect(40f, 40f, 1040f, 1560f, 24f, 24f, paint)

                // Header text
                paint.style = Paint.Style.FILL
                paint.color = 0xFFD4AF37.toInt()
                paint.textSize = 54f
                paint.textAlign = Paint.Align.CENTER
                paint.isFakeBoldText = true

                canvas.drawText("PEPPER & CARROT", width / 2f, 240f, paint)

                paint.color = 0xFFE2E8F0.toInt()
                paint.textSize = 42f
                canvas.drawText(title, width / 2f, 340f, paint)

                // Inner panel with placeholder emoji
                paint.color = 0xFF0F172A.toInt()
                canvas.drawRoundRect(100f, 420f, 980f, 1260f, 20f, 20f, paint)

                paint.textSize = 140f
                val placeholderMascotEmoji = when (index) {
                    0 -> "\uD83E\uDDD9\u200D\u2640\uFE0F \uD83D\uDC31"
                    1 -> "🧪 ✨"
                    2 -> "🌿 🍄"
                    3 -> "🧹 💨"
                    else -> "⭐ 🌟"
                }
                canvas.drawText(placeholderMascotEmoji, width / 2f, 860f, paint)

                // Attribution and usage hints
                paint.color = 0xFF94A3B8.toInt()
                paint.textSize = 32f
                canvas.drawText("Creative Commons Attribution 4.0 by David Revoy", width / 2f, 1340f, paint)
                paint.textSize = 28f
                canvas.drawText("Pinch to zoom (up to 4.0x) • Double-tap to reset", width / 2f, 1400f, paint)

                // Page footer
                paint.color = 0xFFD4AF37.toInt()
                paint.textSize = 34f
                canvas.drawText("Page ${index + 1} of ${titles.size}", width / 2f, 1500f, paint)

                // Save as JPEG
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                // With the bitmap recycled here, peak memory stays at about one page even though
                // five are drawn.
                bitmap.recycle()
            }
            // Created only after all five pages are saved. Any exception skips it, so the next
            // call retries the missing pages.
            complete.createNewFile()
        } catch (e: Exception) {
            // Leave the episode incomplete on failure
        }
    }

    /**
     * Parses the cache with a fresh client, and pending read changes are applied as usual. Returns
     * false whenever loadSeriesCache returns an empty list.
     */
    fun hasDemoSeries(): Boolean {
        val list = loadSeriesCache(YataApiClient())
        return list.any { it.id == "demo-pepper-carrot" }
    }

    /**
     * Creates the demo pages on disk, writes a demo series into the cached list ahead of every
     * other series, and returns it parsed. Any earlier demo entry with the same id is dropped, so
     * repeated calls leave exactly one copy.
     */
    fun injectDemoSeries(): MangaSeries {
        val demoSeriesId = "demo-pepper-carrot"
        val demoEpisodesJson = JSONArray()
        val demoTitles = listOf(
            "Episode 1: The Potion of Flight",
            "Episode 2: Rainbow Potions",
            "Episode 3: The Secret Ingredients"
        )

        (1..3).forEach { num ->
            val epId = "demo-ep-$num"
            // Ensure local pages are present on device filesystem
            ensureDemoPages(demoSeriesId, epId)

            demoEpisodesJson.put(
                JSONObject()
                    .put("id", epId)
                    .put("chapter_number", num.toDouble())
                    .put("chapter_title", demoTitles[num - 1])
                    .put("chapter_url", "https://www.peppercarrot.com/en/article$num")
                    .put("is_read", false)
                    .put("last_page_read", 0)
            )
        }

        val demoSeriesJson = JSONObject()
            .put("id", demoSeriesId)
            .put("title", "Pepper & Carrot (Demo Webcomic)")
            .put("source_url", "https://www.peppercarrot.com")
            .put("cover_url", "")
            .put("start_chapter", 1.0)
            .put("keep_all_episodes", true)
            .put("download_all", true)
            .put("total_chapters", 3)
            .put("latest_chapter", 3.0)
            .put("content_type", "manga")
            .put("episodes", demoEpisodesJson)

        // Load current cached series list
        val existingJson = try {
            // An unreadable cache counts as an empty object, so the demo is still added.
            if (seriesCacheFile.exists()) seriesCacheFile.readText() else "{}"
        } catch (e: Exception) {
            "{}"
        }
        val obj = try {
            JSONObject(existingJson.ifEmpty { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        // Only the "series" array is rebuilt. Other top-level keys of the cached object are
        // written back unchanged.
        val seriesArray = obj.optJSONArray("series") ?: JSONArray()

        val newSeriesArray = JSONArray()
        // Place demo series at index 0 of the library
        newSeriesArray.put(demoSeriesJson)

        // Insert others, skipping any older demo instances
        for (i in 0 until seriesArray.length()) {
            // Every other series keeps its relative order after the demo entry.
            val existingItem = seriesArray.getJSONObject(i)
            if (existingItem.optString("id") != demoSeriesId) {
                newSeriesArray.put(existingItem)
            }
        }
        obj.put("series", newSeriesArray)

        // Goes through the same temp-file write as normal cache saves.
        saveSeriesCache(obj.toString())
        // The returned series is parsed without the pending-read overlay, unlike loadSeriesCache.
        return YataApiClient().parseSeriesList(obj.toString()).first { it.id == demoSeriesId }
    }
}
