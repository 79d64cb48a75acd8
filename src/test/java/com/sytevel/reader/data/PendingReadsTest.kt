package com.sytevel.reader.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.StubBackend
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PendingReadsTest {
    private val stub = StubBackend.server

    @After fun backOnline() { stub.offline = false }

    @Test
    fun queuedReadsSurviveAFailedFlushAndReachTheServerLater() = runBlocking {
        val client = YataApiClient()
        val token = StubBackend.signUp(client)
        val series = client.addSeries(token, StubBackend.mangaUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
        val store = OfflineMangaStore(ApplicationProvider.getApplicationContext<Context>())
        store.queueReadChange(series.episodes[0].id, true, 3)
        store.queueReadChange(series.episodes[1].id, true)

        stub.offline = true
        store.flushPendingReads(client, token)
        stub.offline = false
        val fromServer = client.getSeriesList(token).single()
        assertEquals(listOf(false, false), fromServer.episodes.take(2).map { it.isRead })
        assertEquals(listOf(true, true), store.applyPendingReads(listOf(fromServer)).single().episodes.take(2).map { it.isRead })

        store.flushPendingReads(client, token)
        val after = client.getSeriesList(token).single()
        assertEquals(listOf(true, true, false), after.episodes.map { it.isRead })
        assertEquals(3, after.episodes[0].lastPageRead)
        assertEquals(after, store.applyPendingReads(listOf(after)).single())
    }
}
