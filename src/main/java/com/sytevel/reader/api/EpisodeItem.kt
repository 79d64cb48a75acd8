package com.sytevel.reader.api

/** One chapter of a series, as the server lists it. */
data class EpisodeItem(
    val id: String,
    val chapterNumber: Double,
    val chapterTitle: String,
    val chapterUrl: String,
    val isRead: Boolean,
    val lastPageRead: Int
)
