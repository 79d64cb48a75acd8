/*
 * Covers sharing a reading list, importing a shared one and the background episode check, each
 * against a fresh stub account signed in before the app starts. Sharing reads the chooser intent
 * Robolectric records and decodes its text with YataShare.parse; importing writes a list file with
 * YataShare.writeFile and opens it through an ACTION_VIEW intent; the background check runs
 * EpisodeSyncWorker directly, with no screen. The stub's site is reset after each test because
 * addChapter changes the shared server.
 */
package com.sytevel.reader

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.share.SharedManga
import com.sytevel.reader.share.YataShare
import com.sytevel.reader.worker.EpisodeSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Share a reading list, load a shared one, the background check. */
@RunWith(AndroidJUnit4::class)
class ReadingListJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun endTest() = closeApps()
    private val stub = StubBackend.server
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val client = YataApiClient()
    private val token = StubBackend.signUp(client)
    private val store = StubBackend.signedInStore(token).apply { setWifiOnlyDownload(false) }

    @After fun resetSite() = stub.resetSite()

    /**
     * Adds a series from chapter 1 with no downloads and returns what the client hands back.
     */
    private fun add(url: String) = runBlocking { client.addSeries(token, url, 1.0, keepAllEpisodes = false, downloadAll = false) }

    @Test
    fun twoChosenSeriesAreSharedAsACode() {
        add(StubBackend.mangaUrl)
        add(StubBackend.novelUrl)
        // The local demo series joins the two server series, giving three in the share dialog.
        store.injectDemoSeries()
        launchApp()
        rule.waitForText("Quiet River")
        rule.onNodeWithContentDescription("Share my reading list").performClick()
        rule.onNodeWithText("3 of 3 selected").assertExists()
        // Matching only inside the dialog keeps the library row with the same title out; the tap
        // deselects the demo, leaving two.
        rule.onNode(hasText("Pepper & Carrot (Demo Webcomic)") and hasAnyAncestor(isDialog())).performClick()
        rule.tap("Share as text code")
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sets ignore the order the code lists the series in.
        assertEquals(
            setOf(SharedManga("Moonlit Garden", StubBackend.mangaUrl), SharedManga("Quiet River", StubBackend.novelUrl)),
            YataShare.parse(send.getStringExtra(Intent.EXTRA_TEXT)!!).toSet(),
        )
    }

    @Test
    fun anOpenedListMarksWhatIsThereAndImportsTheRest() {
        add(StubBackend.mangaUrl)
        // One series in the list is already in the library and one is not.
        val file = YataShare.writeFile(context, listOf(SharedManga("Moonlit Garden", StubBackend.mangaUrl), SharedManga("Quiet River", StubBackend.novelUrl)))
        // Opens the file through a view intent, the way another app would hand it over.
        launchApp(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file)))
        rule.waitForText("Already in your library")
        // Only the series missing from the library is offered, hence the count of 1.
        rule.tap("Import 1 series")
        rule.waitFor { runBlocking { client.getSeriesList(token) }.size == 2 }
        rule.waitForText("Quiet River")
    }

    @Test
    fun backgroundCheckDownloadsNewChaptersAndTellsOfThem() = runBlocking {
        val series = add(StubBackend.mangaUrl)
        // Chapter 4 appears on the site after the series was added, for the worker to find.
        stub.addChapter("/site/manga/moonlit-garden/", 4, "Chapter 4: Dawn")
        val worker = TestListenableWorkerBuilder<EpisodeSyncWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // Four episodes are stored after this run, while the notification below reports only one
        // of them as new.
        assertEquals(4, store.countDownloadedEpisodes())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Moonlit Garden: 1 new episode(s) downloaded!", shadowOf(notification).contentText)
        // The check keeps the same series rather than adding another.
        assertEquals(series.id, client.getSeriesList(token).single().id)

        stub.offline = true
        try {
            // With the stub offline the worker asks to be retried.
            assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        } finally {
            stub.offline = false
        }
        store.logout()
        // Once signed out, the worker reports success instead of retry.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
    }
}
