/*
 * Checks that the library lists the account's series in the chosen sort order and, once the server
 * is unreachable, still lists them from the cache in that order with the connection error shown.
 * Both series are added straight through YataApiClient and a signed-in store is prepared before
 * the activity starts, so the app opens on the library.
 */
package com.sytevel.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.ServerSocket

/** The server's series in the library, in the chosen sort, and from the cache, with the offline banner, when offline. */
@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun endTest() = closeApps()

    /**
     * Top edge of a node's bounds in the root, used to tell which of two titles is drawn higher.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun seriesShowInChosenSortAndFromCacheWhenOffline() {
        val client = YataApiClient()
        val token = StubBackend.signUp(client)
        runBlocking {
            client.addSeries(token, StubBackend.mangaUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
            client.addSeries(token, StubBackend.novelUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
        }
        StubBackend.signedInStore(token)
        val scenario = launchApp()
        rule.waitForText("Quiet River")
        rule.onNodeWithText("Sort: Latest releases").performClick()
        rule.onNodeWithText("Title Z–A").performClick()
        // Under Title Z–A, Quiet River sits above Moonlit Garden.
        assertTrue(top("Quiet River") < top("Moonlit Garden"))

        // The server out of reach: a port where nothing listens.
        System.setProperty("yata.server.endpoints", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // Recreating reloads the library against the dead endpoint; the sort choice and the cached
        // series have to survive it.
        scenario.recreate()
        rule.waitForText("Sort: Title Z–A")
        rule.waitForText("Moonlit Garden")
        rule.waitForText("Could not connect to server.")
        assertTrue(top("Quiet River") < top("Moonlit Garden"))
        scenario.close()
    }
}
