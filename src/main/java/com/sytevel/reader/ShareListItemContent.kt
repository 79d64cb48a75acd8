package com.sytevel.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sytevel.reader.api.MangaSeries

// Series rows for the share-list picker: a SelectableRow per series, tracking the selection.
internal class ShareListItemContent(
    private val items: List<MangaSeries>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        // The checked state reads the set by id rather than position, so the row recomposes when
        // the selection changes.
        SelectableRow(
            s.title,
            s.sourceUrl,
            selected.value.contains(s.id),
        ) {
            // Toggle this series' id in the selection
            selected.value = if (selected.value.contains(s.id))
                // Set plus and minus return a new set, so the MutableState sees a changed value.
                selected.value - s.id else selected.value + s.id
        }
    }
}
