/*
 * Converts a list of series to and from a shareable form and hands it to Android's share sheet.
 * toJson produces a JSON object with a format marker, a version, a UTC creation time and a series
 * array. toCode gzips that JSON and base64-encodes it behind the YATA1: prefix, while writeFile
 * stores the plain JSON in the cache so that shareFile can send it through a FileProvider URI.
 * parse accepts either form back, with readUri supplying the text of a picked file, and applies
 * the size cap, format check, URL normalisation and de-duplication to both forms.
 */
package com.sytevel.reader.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.sytevel.reader.util.YataUrl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds and reads `.yata` reading lists — a small JSON file (gzipped + base64 can be
 * pasted as a code) that anyone with Yata Reader can open to load the same series.
 */
object YataShare {
    const val EXTENSION = "yata"
    private const val FORMAT = "yata-list"
    private const val FORMAT_VERSION = 1
    private const val CODE_PREFIX = "YATA1:"
    private const val MAX_SERIES = 500
    /**
     * A byte cap of 2 MiB, applied to a picked file's bytes and to the decompressed size of a
     * pasted code.
     */
    private const val MAX_BYTES = 2 * 1024 * 1024

    @Throws(JSONException::class)
    fun toJson(list: List<SharedManga>): String {
        val arr = JSONArray()
        list.forEach { m ->
            arr.put(JSONObject().put("title", m.title).put("url", m.url).put("cover", m.coverUrl))
        }
        // The pattern writes T and Z as literal text, so the zone must be set to UTC for the
        // trailing Z to be correct.
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        return JSONObject()
            .put("format", FORMAT)
            .put("version", FORMAT_VERSION)
            .put("app", "Yata Reader")
            .put("created", created)
            .put("series", arr)
            .toString()
    }

    /** Copy-paste code: `YATA1:` + gzip+base64 of the JSON. */
    @Throws(IOException::class, JSONException::class)
    fun toCode(list: List<SharedManga>): String {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer, before out is read; reading out
        // inside the block would give an incomplete stream.
        GZIPOutputStream(out).use { it.write(toJson(list).toByteArray()) }
        // URL-safe characters with no padding and no line breaks keep the code a single unbroken
        // token that the regex in parse can match whole.
        return CODE_PREFIX + Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Parses a shared list (plain JSON or `YATA1:` code), validating every entry and
     * de-duplicating. Throws [IllegalArgumentException] with a user-facing reason when nothing
     * usable can be read.
     */
    fun parse(input: String): List<SharedManga> {
        val raw = input.trim().trimStart('\uFEFF')
        if (raw.isEmpty()) throw IllegalArgumentException("Nothing to load.")
        // A cheap length guard applied before any decoding: text longer than twice the byte cap,
        // 4,194,304 characters, is refused outright.
        if (raw.length > MAX_BYTES * 2) throw IllegalArgumentException("This file is too large to be a Yata list.")
        val json = when {
            raw.startsWith("{") -> raw
            else -> {
                // find, rather than a full match, lets the code sit inside other text, such as the
                // whole message that shareText builds.
                val match = Regex("YATA1:([A-Za-z0-9_\\-+/=]+)").find(raw)
                    ?: throw IllegalArgumentException("This isn't a valid Yata reading list.")
                try {
                    GZIPInputStream(
                        ByteArrayInputStream(Base64.decode(match.groupValues[1], Base64.URL_SAFE or Base64.NO_WRAP))
                    ).use { input -> val baos = ByteArrayOutputStream(); val buf = ByteArray(8192); var total = 0
                        while (true) { val n = input.read(buf); if (n < 0) break; total += n
                            // The running total of inflated bytes is checked after each read, so a
                            // short code that expands past 2 MiB is stopped as soon as it crosses
                            // the cap.
                            if (total > MAX_BYTES) throw IllegalArgumentException("List is too large.")
                            baos.write(buf, 0, n) }
                        baos.toString("UTF-8") }
                } catch (e: IllegalArgumentException) {
                    throw e
                } catch (e: Exception) {
                    throw IllegalArgumentException("The code looks damaged. Ask for a new copy of the list.")
                }
            }
        }
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw IllegalArgumentException("This isn't a valid Yata reading list.")
        }
        // optString returns an empty string for a missing key, so valid JSON without the yata-list
        // marker is refused in the same way as malformed text.
        if (root.optString("format") != FORMAT) {
            throw IllegalArgumentException("This isn't a valid Yata reading list.")
        }
        val arr = root.optJSONArray("series") ?: JSONArray()
        val out = ArrayList<SharedManga>()
        val seen = HashSet<String>()
        // Only the first 500 array entries are examined. Entries that are not objects, or whose
        // URL is blank or implausible, are skipped rather than treated as errors.
        for (i in 0 until minOf(arr.length(), MAX_SERIES)) {
            val obj = arr.optJSONObject(i) ?: continue
            val url = obj.optString("url").trim()
            if (url.isEmpty() || !YataUrl.isPlausibleUrl(url)) continue
            // Chapter links are replaced by their series URL and other links get a scheme.
            // YataUrl.key then decides what counts as a duplicate, so of two spellings with the
            // same key only the first is kept.
            val seriesUrl = YataUrl.seriesUrlIfChapter(url) ?: YataUrl.withScheme(url)
            if (!seen.add(YataUrl.key(seriesUrl))) continue
            // A missing or blank title falls back to the series URL, and every title is cut to at
            // most 200 characters.
            val title = obj.optString("title").trim().ifEmpty { seriesUrl }.take(200)
            out += SharedManga(title, seriesUrl, obj.optString("cover").trim())
        }
        if (out.isEmpty()) throw IllegalArgumentException("This list doesn't contain any series.")
        return out
    }

    /** Reads a `.yata` file chosen by the user via the system picker. */
    fun readUri(context: Context, uri: Uri): String {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Couldn't open that file.")
        stream.use { input ->
            val out = ByteArrayOutputStream(); val buf = ByteArray(8192); var total = 0
            while (true) {
                val n = input.read(buf); if (n < 0) break
                // Uses the same 2 MiB cap as parse, counted while reading, so an oversized file is
                // refused without loading all of it.
                total += n; if (total > MAX_BYTES) throw IllegalArgumentException("This file is too large to be a Yata list.")
                out.write(buf, 0, n)
            }
            return out.toString("UTF-8")
        }
    }

    private fun summaryText(series: List<SharedManga>): String {
        val sample = series.take(8).joinToString("\n") { "• ${it.title}" }
        // Shows at most eight titles: with 12 series the text lists eight and ends with "…and 4
        // more".
        val more = if (series.size > 8) "\n…and ${series.size - 8} more" else ""
        return "📚 My Yata Reader list (${series.size})\n$sample$more"
    }

    /** Writes the list to the app cache dir, replacing any earlier shared file. */
    @Throws(IOException::class, JSONException::class)
    fun writeFile(context: Context, list: List<SharedManga>): File {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "Yata-Reading-List.$EXTENSION")
        file.writeText(toJson(list))
        return file
    }

    @Throws(IOException::class, JSONException::class)
    fun shareFile(context: Context, list: List<SharedManga>) {
        val file = writeFile(context, list)
        // The authority must equal the one declared for the app's FileProvider, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = FILE_MIME
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Yata Reader list")
            putExtra(Intent.EXTRA_TEXT, summaryText(list) + "\n\nOpen the attached .$EXTENSION file with Yata Reader to load it.")
            // Setting clipData together with the read-grant flag lets the grant reach the
            // receiving app; the chooser intent carries the flag as well.
            clipData = ClipData.newRawUri("Yata list", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share reading list").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    @Throws(IOException::class, JSONException::class)
    fun shareText(context: Context, list: List<SharedManga>) {
        val text = summaryText(list) +
            "\n\nIn Yata Reader: Library → Load → Paste code, then paste this:\n" + toCode(list)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Yata Reader list")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, "Share reading list as text"))
    }

    const val FILE_MIME = "application/octet-stream"
}
