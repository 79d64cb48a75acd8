package com.sytevel.reader.util

import java.net.URI

/**
 * Pure URL helpers built on java.net.URI.
 */
object YataUrl {

    /** Adds a default scheme when missing. */
    fun withScheme(url: String): String {
        val t = url.trim()
        return if (!t.startsWith("http://", true) && !t.startsWith("https://", true)) {
            "https://$t"
        } else t
    }

    /** Cheap plausibility check: has a dot-containing host. */
    fun isPlausibleUrl(url: String): Boolean = try {
        val host = URI(withScheme(url)).host
        host != null && host.contains(".") && !host.contains(" ")
    } catch (_: Exception) {
        false
    }

    private val chapterSegment = Regex(
        // The last path segment looks like a chapter, not a series slug.
        "^(?:.*[-_.])?(?:chapter|chap|ch|episode|ep|capitulo|cap)[-_.]?\\d+(?:[-_.]\\d+)?(?:[-_.].*)?$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * If [url]'s last path segment looks like a chapter/episode ("-chapter-55",
     * "cap-115.5", "episode-15", ...), returns the series-root URL one segment up.
     * Otherwise null.
     */
    fun seriesUrlIfChapter(url: String): String? = try {
        val uri = URI(withScheme(url))
        val segments = (uri.path ?: "").split("/").filter { it.isNotEmpty() }
        if (segments.size >= 2 && chapterSegment.matches(segments.last())) {
            val parent = segments.dropLast(1).joinToString("/")
            "${uri.scheme}://${uri.rawAuthority}/$parent/"
        } else null
    } catch (_: Exception) {
        null
    }

    /** Canonical series identity: lowercased host + path, without a trailing slash. */
    fun key(url: String): String = try {
        val uri = URI(withScheme(url))
        val host = (uri.host ?: "").lowercase()
        val path = (uri.path ?: "").trimEnd('/')
        host + path
    } catch (_: Exception) {
        url.trim().lowercase().trimEnd('/')
    }
}
