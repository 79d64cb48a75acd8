/*
 * Downloads one chapter at the user's request and opens it once the download completes, marking
 * which chapter is in progress in the meantime.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings

/** Downloads the next chapter (the user asked, so Wi-Fi-only does not hold it back), then opens it. */
internal suspend fun downloadNextEpisode(
    nextToRead: EpisodeItem,
    strings: YataStrings,
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    series: MangaSeries,
    onOpenEpisode: (EpisodeItem) -> Unit,
    downloadingEpId: MutableState<String?>,
    localStatus: MutableState<String>
) {
    // Set before the download and cleared in finally, so the in-progress mark goes away on both
    // success and failure. A failure shows as localStatus text, and the chapter is not opened.
    downloadingEpId.value = nextToRead.id
    try {
        store.downloadEpisode(apiClient, token, series.id, nextToRead, forceManual = true)
        onOpenEpisode(nextToRead)
    } catch (e: Exception) {
        localStatus.value = String.format(strings.downloadFailedFormat, cleanError(e))
    } finally {
        downloadingEpId.value = null
    }
}
