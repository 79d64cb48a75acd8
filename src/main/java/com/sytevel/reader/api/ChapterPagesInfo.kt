package com.sytevel.reader.api

/** A chapter's page image URLs (manga) or paragraphs (novel), with the headers to load pages with. */
data class ChapterPagesInfo(
    val chapterUrl: String,
    val referer: String,
    val userAgent: String,
    val pages: List<String>,
    val contentType: String,
    val paragraphs: List<String>,
    val title: String
) {
    /** Same case-insensitive rule as MangaSeries.isNovel. */
    val isNovel: Boolean get() = contentType.equals("novel", ignoreCase = true)
}
