/*
 * Pushes the series' keep-all and download-all flags and its start chapter to the API, then calls
 * onSeriesUpdated; any failure becomes a localized status message instead.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.YataStrings

suspend fun saveSeriesOptions(
    client: YataApiClient,
    token: String,
    series: MangaSeries,
    onSeriesUpdated: () -> Unit,
    strings: YataStrings,
    keepAll: MutableState<Boolean>,
    downloadAll: MutableState<Boolean>,
    localStatus: MutableState<String>
) {
    try {
        client.updateSeriesOptions(
            token = token,
            seriesId = series.id,
            keepAllEpisodes = keepAll.value,
            downloadAll = downloadAll.value,
            startChapter = series.startChapter
        )
        onSeriesUpdated()
    } catch (e: Exception) {
        // On any Exception, onSeriesUpdated is skipped and cleanError's text fills the slot in
        // strings.cantSaveOptionOffline.
        localStatus.value = String.format(strings.cantSaveOptionOffline, cleanError(e))
    }
}
