/*
 * Checks YataUrl's link helpers: turning a chapter link into its series link, the plausibility
 * check, and the key that makes two spellings of one link equal.
 */
package com.sytevel.reader.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class YataUrlTest {
    @Test
    fun chapterLinksGiveTheirSeriesLink() {
        // The last segment must be a chapter word followed by a number and must leave a series
        // segment behind. A missing scheme becomes https, while http and a port are kept.
        assertEquals("https://site.example/manga/solo/", YataUrl.seriesUrlIfChapter("site.example/manga/solo/chapter-55"))
        assertEquals("https://site.example/manga/solo/", YataUrl.seriesUrlIfChapter("https://site.example/manga/solo/cap-115.5/"))
        assertEquals("http://h.example:8080/n/x/", YataUrl.seriesUrlIfChapter("http://h.example:8080/n/x/episode_15"))
        assertNull(YataUrl.seriesUrlIfChapter("https://site.example/manga/solo/"))
        assertNull(YataUrl.seriesUrlIfChapter("https://site.example/chapter-5"))
        assertNull(YataUrl.seriesUrlIfChapter("https://site.example/manga/chapterhouse"))
    }

    @Test
    fun plausibleUrlsNeedADottedHost() {
        assertTrue(YataUrl.isPlausibleUrl("site.example/manga"))
        assertTrue(YataUrl.isPlausibleUrl("http://127.0.0.1:80/x"))
        assertFalse(YataUrl.isPlausibleUrl("localhost/manga"))
        assertFalse(YataUrl.isPlausibleUrl("not a url"))
    }

    @Test
    fun keyIsLowercasedHostPlusPath() {
        // Only the host is lowercased and the path keeps its case, while scheme, query and
        // trailing slash are dropped.
        assertEquals("site.example/Manga/Solo", YataUrl.key("HTTPS://Site.Example/Manga/Solo/?page=2"))
        assertEquals(YataUrl.key("site.example/a/"), YataUrl.key("http://SITE.example/a/"))
    }
}
