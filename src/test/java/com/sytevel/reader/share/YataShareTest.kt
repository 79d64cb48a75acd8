/*
 * Checks YataShare.parse on reading lists given as JSON or as YATA1: codes: round trips through
 * toJson and toCode, how entries are cleaned, each rejection message and the 500-entry cap.
 */
package com.sytevel.reader.share

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

@RunWith(AndroidJUnit4::class)
class YataShareTest {
    private fun list(vararg entries: String) = """{"format":"yata-list","version":1,"series":[${entries.joinToString(",")}]}"""

    /**
     * Passes only when parse throws IllegalArgumentException with exactly this message; any other
     * exception fails the test.
     */
    private fun rejects(input: String, message: String) {
        try {
            YataShare.parse(input)
            fail("accepted: ${input.take(60)}")
        } catch (e: IllegalArgumentException) {
            assertEquals(message, e.message)
        }
    }

    @Test
    fun jsonAndCodesReadBackWithSeriesLinksAndNoDuplicates() {
        val series = listOf(SharedManga("A", "https://a.example/manga/a/"), SharedManga("B", "https://b.example/n/b/", "c.png"))
        assertEquals(series, YataShare.parse(YataShare.toJson(series)))
        assertEquals(series, YataShare.parse("Here is my list:\n" + YataShare.toCode(series) + "\nenjoy"))

        // A chapter link without a scheme becomes its https series link. The second entry differs
        // only in host case and is dropped as a duplicate. A blank title is replaced by the url,
        // and an implausible url is skipped.
        val parsed = YataShare.parse(list(
            """{"title":"A","url":"a.example/manga/a/chapter-12"}""",
            """{"title":"A again","url":"https://A.example/manga/a/"}""",
            """{"title":" ","url":"https://c.example/x/"}""",
            """{"title":"bad","url":"not a url"}""",
        ))
        assertEquals(listOf(SharedManga("A", "https://a.example/manga/a/"), SharedManga("https://c.example/x/", "https://c.example/x/")), parsed)
    }

    @Test
    fun eachUnreadableListSaysWhy() {
        rejects("  ", "Nothing to load.")
        rejects("hello", "This isn't a valid Yata reading list.")
        rejects("""{"format":"other","series":[]}""", "This isn't a valid Yata reading list.")
        rejects(list(), "This list doesn't contain any series.")
        rejects("YATA1:AAAAbbbb", "The code looks damaged. Ask for a new copy of the list.")
        // One brace plus 4,194,304 characters, just past 4 MiB, is refused for its size.
        rejects("{" + "x".repeat(4_194_304), "This file is too large to be a Yata list.")
        // Three MiB of zeros compress to a short code that unpacks past the list limit.
        val bomb = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(ByteArray(3 * 1024 * 1024)) } }
        rejects("YATA1:" + Base64.encodeToString(bomb.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), "List is too large.")
    }

    @Test
    fun onlyTheFirst500EntriesAreRead() {
        val entries = (1..501).map { """{"title":"S$it","url":"https://s.example/s$it/"}""" }.toTypedArray()
        assertEquals(500, YataShare.parse(list(*entries)).size)
    }
}
