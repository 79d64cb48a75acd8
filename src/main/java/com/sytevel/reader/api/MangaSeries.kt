/*
 * Immutable record of a series with its episode list, chapter numbers and flags; the optional
 * fields have defaults.
 */
package com.sytevel.reader.api

data class MangaSeries(
    val id: String,
    val title: String,
    val sourceUrl: String,
    val coverUrl: String,
    val startChapter: Double,
    val keepAllEpisodes: Boolean,
    val downloadAll: Boolean,
    val totalChapters: Int,
    val latestChapter: Double,
    val episodes: List<EpisodeItem>,
    val contentType: String = "manga",
    val createdAt: Long = 0L,
    val latestReleaseAt: Long = 0L,
    val group: String = ""
) {
    /**
     * Matches any casing, so "Novel" counts as true, while the default "manga" gives false.
     */
    val isNovel: Boolean get() = contentType.equals("novel", ignoreCase = true)
}
