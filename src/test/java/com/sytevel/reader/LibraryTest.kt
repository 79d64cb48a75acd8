package com.sytevel.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J3: the server's series in the library, in the chosen sort, and from the cache when offline. */
@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubBackend.server

    @After fun backOnline() { stub.offline = false }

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
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Quiet River")
        rule.onNodeWithText("Sort: Latest releases").performClick()
        rule.onNodeWithText("Title Z–A").performClick()
        assertTrue(top("Quiet River") < top("Moonlit Garden"))

        stub.offline = true
        scenario.recreate()
        rule.waitForText("Sort: Title Z–A")
        rule.waitForText("Moonlit Garden")
        assertTrue(top("Quiet River") < top("Moonlit Garden"))
        scenario.close()
    }
}
