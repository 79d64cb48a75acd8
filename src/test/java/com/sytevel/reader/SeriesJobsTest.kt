/*
 * Exercises a series' detail screen, the reader and the download limit against a fresh stub
 * account per test. Each test instance adds the manga series through the client during
 * construction, so the app opens on a library holding it; serverSeries reads the account back from
 * the server to confirm what the screens changed there. The stub site is reset after each test
 * because one test adds a chapter to it.
 */
package com.sytevel.reader

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** A series' detail, the reader, the download limit with its rewarded video. */
@RunWith(AndroidJUnit4::class)
class SeriesJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun endTest() = closeApps()
    private val stub = StubBackend.server
    private val client = YataApiClient()
    private val token = StubBackend.signUp(client)
    private val store = StubBackend.signedInStore(token).apply { setWifiOnlyDownload(false) }
    /**
     * Added from chapter 1 with no downloads; its episode ids are used below to check what got
     * downloaded.
     */
    private val series = runBlocking { client.addSeries(token, StubBackend.mangaUrl, 1.0, keepAllEpisodes = false, downloadAll = false) }

    @After fun resetSite() = stub.resetSite()

    private fun serverSeries() = runBlocking { client.getSeriesList(token) }

    @Test
    fun markReadKeepAllSyncAndDelete() {
        launchApp()
        rule.waitForText("Moonlit Garden")
        rule.onNodeWithText("Moonlit Garden").performClick()
        // Index 0 is the first episode's read toggle.
        rule.onAllNodesWithContentDescription("Toggle Read")[0].performClick()
        // Waits until the server, not just the screen, has the first episode marked read.
        rule.waitFor { serverSeries().single().episodes[0].isRead }

        // The first toggleable node on the detail screen is the one whose change the wait below
        // confirms as keep-all-episodes on the server.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitFor { serverSeries().single().keepAllEpisodes }

        // A fourth chapter appears on the site for Sync Now to find.
        stub.addChapter("/site/manga/moonlit-garden/", 4, "Chapter 4: Dawn")
        rule.onNodeWithContentDescription("Sync Now").performClick()
        rule.waitForText("Found 1 new chapters (3 downloaded)!")
        // The list shows the new chapter once the library has reloaded after the message.
        rule.waitFor { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Chapter 4: Dawn")) }.isSuccess }

        // Deleting has to empty both the local library and the server's list.
        rule.onNodeWithContentDescription("Delete Series").performClick()
        rule.waitForText("Your Offline Library is Empty")
        assertEquals(0, serverSeries().size)
    }

    @Test
    fun readScrollReopenAtThePlaceAndFinishIntoTheNextChapter() {
        launchApp()
        rule.waitForText("Moonlit Garden")
        rule.onNodeWithText("Moonlit Garden").performClick()
        rule.onNodeWithText("Read Now").performClick()
        // Chapter 1 opens at its first of two pages.
        rule.waitForText("1 / 2")
        // Index 1 is the second page.
        rule.onNode(hasScrollAction()).performScrollToIndex(1)
        rule.onNodeWithText("2 / 2").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // Resume Reading has to reopen at the saved page, so the counter shows 2 / 2 again.
        rule.onNodeWithText("Resume Reading").performClick()
        rule.waitForText("2 / 2")

        // Index 2 lies past the last page, where the button leading on to chapter 2 is found.
        rule.onNode(hasScrollAction()).performScrollToIndex(2)
        rule.onNodeWithText("Finish & Read Next (2)").performClick()
        rule.waitForText("Chapter 2: Night Bloom")
        rule.waitForText("1 / 2")
        // Finishing marks chapter 1 read on the server.
        rule.waitFor { serverSeries().single().episodes[0].isRead }
    }

    @Test
    fun eleventhDownloadAsksForAVideoThatLetsItGoOn() {
        (1..10).forEach { n ->
            store.getEpisodeDir("older", "e$n").apply { mkdirs(); File(this, "page_001.jpg").writeText("x"); File(this, ".complete").writeText("ok") }
        }
        // Ten episode folders, each with a page and a .complete marker, count as ten downloads
        // already made, so the first download from the app hits the limit.
        launchApp()
        rule.waitForText("Moonlit Garden")
        rule.onNodeWithText("Moonlit Garden").performClick()
        rule.onAllNodesWithContentDescription("Download Chapter")[0].performClick()
        rule.waitForText("Daily Download Limit Reached")
        // The video grants five extra downloads; the download it lets through uses one, leaving 4
        // tickets.
        rule.onNodeWithText("🎬 Watch Video (+5 Ch.)").performClick()
        rule.waitFor { store.isEpisodeDownloaded(series.id, series.episodes[0].id) }
        // The ten prepared episodes plus the one just downloaded.
        assertEquals(11, store.countDownloadedEpisodes())
        assertEquals(4, store.getBonusDownloadTickets())
        // The limit dialog has to be gone once the download goes on.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Daily Download Limit Reached")).fetchSemanticsNodes().isEmpty())
    }
}
