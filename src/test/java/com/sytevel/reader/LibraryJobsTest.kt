/*
 * Drives MainActivity under Robolectric against the shared stub server to check three library
 * jobs: the recommended sources shown on an empty library, the bundled sample manga opened while
 * the server is offline, and adding a series from a pasted chapter link. Each test instance signs
 * up a fresh account through YataApiClient and builds a signed-in OfflineMangaStore before any
 * screen starts, so the launched app finds a session and opens on the library. Screens are started
 * with launchApp and ended by closeApps after each test, so no activity carries over.
 */
package com.sytevel.reader

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Recommended sources, the sample manga, adding a series from a URL. */
@RunWith(AndroidJUnit4::class)
class LibraryJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun endTest() = closeApps()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val client = YataApiClient()
    /**
     * Built during construction, before launchApp, so the app reads this session and the
     * Wi-Fi-only setting when it starts.
     */
    private val store = StubBackend.signedInStore(StubBackend.signUp(client)).apply { setWifiOnlyDownload(false) }

    @Test
    fun emptyLibraryListsSourcesToCopyAndOpen() {
        launchApp()
        rule.waitForText("Top Recommended Sources")
        // The source rows can come a frame after the heading.
        rule.waitFor { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Quiet River")) }.isSuccess }
        // Index 0 is the first source row's copy button; the assertion expects that row to carry
        // the manga source's link.
        rule.onAllNodesWithContentDescription("Copy Link")[0].performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(StubBackend.mangaUrl, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Index 1 picks the second row's Open Website button, which the assertion expects to point
        // at the novel source.
        rule.onAllNodesWithContentDescription("Open Website")[1].performClick()
        // Robolectric records started activities instead of running them, and nextStartedActivity
        // hands back the intent the tap fired.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // Comparing pairs checks the action and the URL in one assertion, so a failure shows both.
        assertEquals(Intent.ACTION_VIEW to StubBackend.novelUrl, opened.action to opened.dataString)
    }

    @Test
    fun sampleMangaOpensOfflineAtItsFirstPage() {
        // The stub stops answering, so the sample has to load with no network; finally restores
        // the flag because the stub server is shared by every test in the JVM.
        StubBackend.server.offline = true
        try {
            launchApp()
            rule.onNodeWithText("✨ Try Sample Manga").performClick()
            rule.onNodeWithText("Pepper & Carrot (Demo Webcomic)").performClick()
            rule.onNodeWithText("Read Now").performClick()
            // The reader's counter shows the first of the sample's five pages.
            rule.waitForText("1 / 5")
            rule.onAllNodesWithContentDescription("page_001.jpg")[0].assertExists()
        } finally {
            StubBackend.server.offline = false
        }
    }

    @Test
    fun chapterLinkIsSwappedAndTheAddedSeriesIsStoredOffline() {
        launchApp()
        rule.onNodeWithText("Add Series from URL").performClick()
        // A chapter-2 address under the manga's series path is what brings up the chapter-link
        // warning.
        rule.onNodeWithText("Series Page URL").performTextInput(StubBackend.mangaUrl + "chapter-2/")
        rule.onNodeWithText("Add Series").performClick()
        rule.onNodeWithText("⚠️ This link looks like an individual chapter").assertExists()
        rule.tap("Use Series Page Link")
        rule.onNodeWithText("Add Series").performClick()
        rule.waitForText("Moonlit Garden")
        // The field is cleared before typing, so it ends up reading 2 rather than the default with
        // 2 appended.
        rule.onNodeWithText("Start downloading from chapter:").performTextClearance()
        rule.onNodeWithText("Start downloading from chapter:").performTextInput("2")
        rule.tap("Add & Sync Offline")
        // The series page lists three episodes; starting at chapter 2 stores the second and third,
        // so the count reaches 2.
        rule.waitFor { store.countDownloadedEpisodes() == 2 }
        // Waits until no downloading text remains, so the sync has finished before the server is
        // queried.
        rule.waitFor { rule.onAllNodes(hasText("Downloading", substring = true)).fetchSemanticsNodes().isEmpty() }
        // single() also asserts that the account holds exactly one series.
        val added = runBlocking { client.getSeriesList(store.getSessionToken()) }.single()
        assertEquals(2.0, added.startChapter, 0.0)
        // In episode order: chapter 1 skipped, chapters 2 and 3 stored.
        assertEquals(listOf(false, true, true), added.episodes.map { store.isEpisodeDownloaded(added.id, it.id) })
        rule.onNodeWithText("Moonlit Garden").assertExists()
    }
}
