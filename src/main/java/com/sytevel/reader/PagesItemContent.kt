package com.sytevel.reader

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import java.io.File

/** One list entry per downloaded page image, with the default key and content type. */
internal fun LazyListScope.offlinePageItems(pages: List<File>) {
    // Items are keyed by position, so scroll state follows the index, not the file.
    items(pages) { file ->
        MangaPageImage(file)
    }
}
