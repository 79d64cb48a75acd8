/*
 * Checks the offline queue of read marks in OfflineMangaStore. queueReadChange stores a mark,
 * flushPendingReads sends the queue, and applyPendingReads lays what is still queued over series
 * data from the server. One test flushes while the stub is offline and again once it is back. The
 * other answers the flush from a bare socket, so marks can be queued while the call is in flight.
 */
package com.sytevel.reader.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.StubBackend
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class PendingReadsTest {
    private val stub = StubBackend.server

    /**
     * Resets both the stub and the endpoint property, which the second test points at a bare
     * socket, so later tests reach the stub again.
     */
    @After fun backOnline() {
        stub.offline = false
        System.setProperty("yata.server.endpoints", stub.baseUrl)
    }

    @Test
    fun queuedReadsSurviveAFailedFlushAndReachTheServerLater() = runBlocking {
        val client = YataApiClient()
        val token = StubBackend.signUp(client)
        val series = client.addSeries(token, StubBackend.mangaUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
        val store = OfflineMangaStore(ApplicationProvider.getApplicationContext<Context>())
        store.queueReadChange(series.episodes[0].id, true, 3)
        store.queueReadChange(series.episodes[1].id, true)

        stub.offline = true
        // The failed flush leaves the server untouched but keeps the queue, so the overlay below
        // still shows both episodes as read.
        store.flushPendingReads(client, token)
        stub.offline = false
        val fromServer = client.getSeriesList(token).single()
        assertEquals(listOf(false, false), fromServer.episodes.take(2).map { it.isRead })
        assertEquals(listOf(true, true), store.applyPendingReads(listOf(fromServer)).single().episodes.take(2).map { it.isRead })

        store.flushPendingReads(client, token)
        val after = client.getSeriesList(token).single()
        assertEquals(listOf(true, true, false), after.episodes.map { it.isRead })
        assertEquals(3, after.episodes[0].lastPageRead)
        // With the server now agreeing, the overlay has nothing to change.
        assertEquals(after, store.applyPendingReads(listOf(after)).single())
    }

    @Test
    fun changesMadeWhileAFlushWaitsStayQueued() = runBlocking {
        val client = YataApiClient()
        val token = StubBackend.signUp(client)
        val series = client.addSeries(token, StubBackend.mangaUrl, 1.0, keepAllEpisodes = false, downloadAll = false)
        val (first, second) = series.episodes
        val store = OfflineMangaStore(ApplicationProvider.getApplicationContext<Context>())
        store.queueReadChange(first.id, true, 1)

        // A server that holds the read call until the reader has marked more.
        ServerSocket(0).use { slow ->
            System.setProperty("yata.server.endpoints", "http://127.0.0.1:${slow.localPort}")
            // Port 0 gave a free port. The test relies on the client reading the endpoint property
            // per call, so this flush goes to the socket.
            val flush = async(Dispatchers.IO) { store.flushPendingReads(client, token) }
            slow.accept().use { call ->
                val input = call.getInputStream().bufferedReader()
                // Reads header lines up to the blank one and takes Content-Length. It then drains
                // the body so the request is fully read before answering.
                val length = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }
                    .firstNotNullOfOrNull { it.substringAfter("Content-Length:", "").trim().toIntOrNull() } ?: 0
                repeat(length) { input.read() }
                store.queueReadChange(first.id, true, 4)
                store.queueReadChange(second.id, true)
                call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray())
            }
            flush.await()
        }
        val marks = store.applyPendingReads(listOf(series)).single().episodes
        // The mark queued during the flush wins: the first episode keeps page 4, not the page 1
        // that was sent, and the second stays queued with page 0.
        assertEquals(listOf(true to 4, true to 0), marks.take(2).map { it.isRead to it.lastPageRead })
    }
}
