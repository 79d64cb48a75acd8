package com.sytevel.reader.share

/** One series inside a shareable reading list. */
data class SharedManga(
    val title: String,
    val url: String,
    val coverUrl: String = ""
)
