/*
 * Feeds hand-written JSON to YataApiClient.parseSeriesList and compares the resulting MangaSeries
 * and EpisodeItem values, covering entity decoding in titles, timestamp parsing and the defaults
 * for missing keys. No network is used; the client only serves as the parser.
 */
package com.sytevel.reader.api

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SeriesParsingTest {
    private val client = YataApiClient()

    @Test
    fun seriesKeysFillMangaSeriesAndEpisodeItem() {
        // The second episode has only an id and a URL, to show the defaults.
        val raw = """{"series":[{"id":"s1","title":"Tom &amp; Jerry","source_url":"https://site.example/series/a/",
            "start_chapter":2.0,"keep_all_episodes":true,"download_all":true,"group":"Fav","content_type":"novel",
            "created_at":"2026-01-02 03:04:05.123+00",
            "episodes":[{"id":"e1","chapter_number":2.5,"chapter_title":"Two","chapter_url":"https://site.example/c2",
            "is_read":true,"last_page_read":7},{"id":"e2","chapter_url":"https://site.example/c3"}]}]}"""
        val s = client.parseSeriesList(raw).single()
        // The &amp; entity in the title is decoded to &.
        assertEquals("Tom & Jerry", s.title)
        assertEquals("https://site.example/series/a/", s.sourceUrl)
        assertEquals(2.0, s.startChapter, 0.0)
        // A content_type of novel sets isNovel.
        assertTrue(s.keepAllEpisodes && s.downloadAll && s.isNovel)
        assertEquals("Fav", s.group)
        // The expected milliseconds end in 000, so the fractional .123 seconds are not carried
        // into createdAt.
        assertEquals(1767323045000L, s.createdAt)
        assertEquals(EpisodeItem("e1", 2.5, "Two", "https://site.example/c2", true, 7), s.episodes[0])
        // Missing keys take the position-based defaults.
        assertEquals(EpisodeItem("e2", 2.0, "Chapter 2", "https://site.example/c3", false, 0), s.episodes[1])
    }

    @Test
    fun missingSeriesKeysGiveDefaults() {
        val s = client.parseSeriesList("""{"series":[{"id":"s2"}]}""").single()
        // A series with only an id gets title Manga, empty URL and group, start chapter 1.0, both
        // flags false and no episodes.
        assertEquals(MangaSeries("s2", "Manga", "", "", 1.0, false, false, 0, 0.0, emptyList()), s)
        // An empty body yields an empty list rather than an exception.
        assertEquals(emptyList<MangaSeries>(), client.parseSeriesList(""))
    }
}
