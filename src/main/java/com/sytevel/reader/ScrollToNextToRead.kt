/*
 * Animates the list to the next episode to read, found by id.
 */
package com.sytevel.reader

import androidx.compose.foundation.lazy.LazyListState

import com.sytevel.reader.api.EpisodeItem

internal suspend fun scrollToNextToRead(
    displayedEpisodes: List<EpisodeItem>,
    listState: LazyListState,
    nextToRead: EpisodeItem
) {
    val nextIndex = displayedEpisodes.indexOfFirst { it.id == nextToRead.id }
    // If the episode is not in the list, the index is -1 and the list stays where it is.
    if (nextIndex >= 0) listState.animateScrollToItem(nextIndex)
}
