/*
 * Refreshes one series on the server and then lets the store download what the refreshed series
 * calls for. Progress and the outcome are reported through `localStatus`. `onSeriesUpdated` runs
 * only after both steps succeed; any exception becomes the status text instead.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings

/** "Sync Now": asks the server for new chapters, downloads what the series' options call for, and says what happened. */
internal suspend fun updateSeries(
    strings: YataStrings,
    client: YataApiClient,
    token: String,
    series: MangaSeries,
    store: OfflineMangaStore,
    onSeriesUpdated: () -> Unit,
    localStatus: MutableState<String>
) {
    localStatus.value = strings.checkingForNewChapters
    try {
        val result = client.refreshSeries(token, series.id)
        val downloaded = store.syncSeriesDownloads(client, token, result.series)
        localStatus.value = when {
            // Example: 3 new chapters with 2 downloaded uses the first format with (3, 2). No new
            // chapters but 2 downloaded uses the second. Otherwise it reports up to date.
            result.newEpisodesCount > 0 -> String.format(strings.foundNewChaptersFormat, result.newEpisodesCount, downloaded)
            downloaded > 0 -> String.format(strings.episodesDownloadedFormat, downloaded)
            else -> strings.upToDate
        }
        onSeriesUpdated()
    } catch (e: Exception) {
        localStatus.value = cleanError(e)
    }
}
