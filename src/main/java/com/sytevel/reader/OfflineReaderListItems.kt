package com.sytevel.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/** Plain items() entries with the default key and content type; each row is drawn by [row]. */
internal fun <T> LazyListScope.offlineReaderItems(
    entries: List<T>,
    row: @Composable LazyItemScope.(T) -> Unit
) {
    // Position keys mean reordering entries keeps scroll on the index, not the entry.
    items(entries) { entry ->
        row(entry)
    }
}
