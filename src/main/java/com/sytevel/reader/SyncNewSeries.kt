package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun syncNewSeries(
    newSeries: MangaSeries,
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    seriesList: MutableState<List<MangaSeries>>,
    syncBanner: MutableState<String?>
) {
    try {
        // First fetch lets the new series show before its episodes download.
        seriesList.value = fetchLibrary(store, apiClient, token)
        syncBanner.value = "Downloading initial episodes for ${newSeries.title}..."
        store.syncSeriesDownloads(apiClient, token, newSeries) { syncBanner.value = it }
        syncBanner.value = null
        // Reload the library once the downloads are synced
        seriesList.value = fetchLibrary(store, apiClient, token)
    } catch (cancelled: CancellationException) {
        // Leaving the screen cancels the sync; that is not a failure to report.
        throw cancelled
    } catch (error: Exception) {
        // A failure at either fetch or download lands here; the list keeps whatever the last
        // successful fetch set.
        syncBanner.value = "Sync failed: ${cleanError(error)}"
    }
}
