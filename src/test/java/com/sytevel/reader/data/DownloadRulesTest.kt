/*
 * Checks OfflineMangaStore's download rules against the stub backend. It covers which chapters
 * syncSeriesDownloads fetches or deletes, the free limit with bonus tickets and pro, and the
 * rewarded-video wait and daily cap. It also checks the status texts the series helpers write when
 * the server is unreachable or refuses. Some tests write the store's preferences directly to move
 * its counters and clock.
 */
package com.sytevel.reader.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.StubBackend
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.deleteSeries
import com.sytevel.reader.i18n.EnglishStrings
import com.sytevel.reader.saveSeriesOptions
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class DownloadRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = OfflineMangaStore(context).apply { setWifiOnlyDownload(false) }
    /**
     * Same preferences file the store keeps its ad counters in, so the keys written below must
     * match the store's own.
     */
    private val prefs = context.getSharedPreferences("yata_reader_prefs", Context.MODE_PRIVATE)
    private val client = YataApiClient()

    /**
     * Runs even when a test fails, so a stub left offline can't break the tests after it.
     */
    @After fun backOnline() { StubBackend.server.offline = false }

    private fun downloaded(series: MangaSeries) = series.episodes.map { store.isEpisodeDownloaded(series.id, it.id) }

    @Test
    fun syncDownloadsFromTheStartChapterAndAsTheOptionsSay() = runBlocking {
        val token = StubBackend.signUp(client)
        val series = client.addSeries(token, StubBackend.mangaUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
        val readFirst = series.copy(episodes = series.episodes.mapIndexed { i, e -> e.copy(isRead = i == 0) })

        // The return value counts episodes fetched in that call. Worked: start chapter 3.0 fetches
        // only the third. Back at the stored start, the read first episode is passed over and the
        // third is already there, so only the second is new. downloadAll then takes the read first
        // one too.
        assertEquals(1, store.syncSeriesDownloads(client, token, readFirst.copy(startChapter = 3.0)))
        assertEquals(listOf(false, false, true), downloaded(series))
        assertEquals(1, store.syncSeriesDownloads(client, token, readFirst))
        assertEquals(listOf(false, true, true), downloaded(series))
        assertEquals(1, store.syncSeriesDownloads(client, token, readFirst.copy(downloadAll = true)))
        assertEquals(listOf(true, true, true), downloaded(series))
    }

    @Test
    fun onlyTheLastFiveReadChaptersStayAndNothingBeforeTheStart() = runBlocking {
        val episodes = (1..8).map { EpisodeItem("e$it", it.toDouble(), "Ch $it", "https://site.example/c$it", true, 0) }
        val series = MangaSeries("s", "S", "https://site.example/s/", "", 2.0, false, false, 8, 8.0, episodes)
        episodes.forEach { fakeDownload("s", it.id) }

        // All eight chapters are read and on disk, with start chapter 2.0. The sync keeps the last
        // five read (4 to 8) and deletes 1 to 3; chapter 1 also lies before the start.
        store.syncSeriesDownloads(client, "token", series)
        assertEquals(listOf(false, false, false, true, true, true, true, true), downloaded(series))
        episodes.forEach { fakeDownload("s", it.id) }
        // With keepAllEpisodes every chapter survives, chapter 1 included, though it lies before
        // the start.
        store.syncSeriesDownloads(client, "token", series.copy(keepAllEpisodes = true))
        assertTrue(downloaded(series).all { it })
    }

    /**
     * Writes one page and the .complete marker; the assertions rely on this being enough for
     * isEpisodeDownloaded to report the episode.
     */
    private fun fakeDownload(seriesId: String, episodeId: String) = store.getEpisodeDir(seriesId, episodeId).run {
        mkdirs(); File(this, "page_001.jpg").writeText("x"); File(this, ".complete").writeText("ok")
    }

    @Test
    fun freeLimitAndTickets() {
        assertTrue(store.canDownloadMoreEpisodes(9))
        assertFalse(store.canDownloadMoreEpisodes(10))
        store.setBonusDownloadTickets(2)
        assertTrue(store.canDownloadMoreEpisodes(10))
        // Traced: at ten no ticket is taken and both remain. Eleven and twelve take one each, and
        // thirteen finds none left, so the limit holds again until setPro lifts it.
        store.consumeDownloadTicketIfNeeded(10)
        assertEquals(2, store.getBonusDownloadTickets())
        store.consumeDownloadTicketIfNeeded(11)
        store.consumeDownloadTicketIfNeeded(12)
        store.consumeDownloadTicketIfNeeded(13)
        assertEquals(0, store.getBonusDownloadTickets())
        assertFalse(store.canDownloadMoreEpisodes(13))
        store.setPro(true)
        assertTrue(store.canDownloadMoreEpisodes(500))
    }

    @Test
    fun rewardedVideosHaveACoolDownADailyCapAndResetDaily() {
        assertTrue(store.canWatchRewardedAd().first)
        assertEquals(5, store.recordRewardedAdWatched())
        assertEquals(false to "Please wait 30s before watching another video.", store.canWatchRewardedAd())

        // commit() writes at once. The store then sees a past timestamp, which clears the 30 s
        // wait, and a count of eight, which meets the daily cap.
        prefs.edit().putLong("last_ad_timestamp", 0L).putInt("ads_watched_today", 8).commit()
        assertEquals(false to "Daily limit reached (8/8 ads today). Resets tomorrow.", store.canWatchRewardedAd())
        // A stored day other than today makes the store treat the count as a new day's, starting
        // from zero.
        prefs.edit().putString("last_ad_day", "2000-01-01").commit()
        assertTrue(store.canWatchRewardedAd().first)
        assertEquals(0, store.getRewardedAdsWatchedToday())
    }

    @Test
    fun offlineOrRefusedDeleteAndOptionSaveSayWhy() = runBlocking {
        val token = StubBackend.signUp(client)
        val series = client.addSeries(token, StubBackend.novelUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
        val status = mutableStateOf("")
        StubBackend.server.offline = true
        // The callbacks throw if called, so a success would fail the test; only the status text is
        // expected to change.
        saveSeriesOptions(client, token, series, { error("saved") }, EnglishStrings, mutableStateOf(true), mutableStateOf(false), status)
        assertTrue(status.value, status.value.startsWith("Couldn't save option (offline): "))
        deleteSeries(client, token, series, store, { error("deleted") }, EnglishStrings, status)
        assertTrue(status.value, status.value.startsWith("Can't delete while offline: "))
        StubBackend.server.offline = false
        // A refusal from the server, here for a session it no longer knows, is told the same way.
        saveSeriesOptions(client, "expired", series, { error("saved") }, EnglishStrings, mutableStateOf(true), mutableStateOf(false), status)
        assertEquals("Couldn't save option (offline): Session expired. Please sign in again.", status.value)
        deleteSeries(client, "expired", series, store, { error("deleted") }, EnglishStrings, status)
        assertEquals("Can't delete while offline: Session expired. Please sign in again.", status.value)
        // Neither refused delete removed anything: the account still lists its one series.
        assertEquals(1, client.getSeriesList(token).size)
    }
}
