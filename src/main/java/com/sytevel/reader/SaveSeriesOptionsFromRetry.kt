/*
 * Performs the same save as saveSeriesOptions: the flags are read from the MutableState values at
 * the moment of the call, and the callback fires only after the update returns without throwing.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.YataStrings

suspend fun saveSeriesOptionsFromRetry(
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
        // A failure overwrites localStatus with the formatted offline message rather than
        // propagating.
        localStatus.value = String.format(strings.cantSaveOptionOffline, cleanError(e))
    }
}
