/*
 * Refreshes the library and the current series' downloads, then points the reader at the refreshed
 * next episode. seriesList is replaced first, and the series is found again by id. Its downloads
 * are then synced with progress shown in syncBanner, and readingEpisode is set last.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore

internal suspend fun advanceReadingEpisode(
    nextEp: EpisodeItem?,
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    seriesList: MutableState<List<MangaSeries>>,
    series: MangaSeries,
    syncBanner: MutableState<String?>,
    readingEpisode: MutableState<Pair<MangaSeries, EpisodeItem>?>
) {
    // Apply pending reads locally; the fetched library replaces it when available
    var updatedList = store.applyPendingReads(seriesList.value)
    try {
        // If the fetch fails, the list with pending reads applied is kept.
        updatedList = fetchLibrary(store, apiClient, token)
    } catch (e: Exception) {
        // Keep the locally updated list
    }
    seriesList.value = updatedList

    val freshSeries = updatedList.find { it.id == series.id }
    if (freshSeries != null) {
        try {
            store.syncSeriesDownloads(
                apiClient = apiClient,
                token = token,
                series = freshSeries,
                onProgress = { message -> syncBanner.value = message }
            )
        } catch (e: Exception) {
            // Sync errors only clear the banner
        }
        // The banner is cleared whether or not the sync threw.
        syncBanner.value = null
    }

    // This only updates a reader that is already open; a null readingEpisode stays null.
    if (nextEp != null && freshSeries != null && readingEpisode.value != null) {
        // Falls back to the passed episode if the fresh series has no episode with that id.
        val freshEpisode = freshSeries.episodes.firstOrNull { it.id == nextEp.id } ?: nextEp
        readingEpisode.value = freshSeries to freshEpisode
    }
}
