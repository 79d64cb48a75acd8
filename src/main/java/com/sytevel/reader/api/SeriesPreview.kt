/*
 * Holds a series summary without episodes; isNovel matches contentType ignoring case, so the
 * default "manga" is false.
 */
package com.sytevel.reader.api

data class SeriesPreview(val title: String, val sourceUrl: String, val coverUrl: String, val totalChapters: Int, val latestChapter: Double, val firstChapter: Double, val contentType: String = "manga") {
    val isNovel: Boolean get() = contentType.equals("novel", ignoreCase = true)
}
