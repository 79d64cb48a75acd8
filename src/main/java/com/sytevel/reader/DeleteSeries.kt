/*
 * Deletes a series on the server and then on the device, reporting any failure through
 * localStatus.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings

/** Stops tracking the series on the server, then removes its downloaded chapters. */
internal suspend fun deleteSeries(
    client: YataApiClient,
    token: String,
    series: MangaSeries,
    store: OfflineMangaStore,
    onSeriesDeleted: () -> Unit,
    strings: YataStrings,
    localStatus: MutableState<String>
) {
    // Order matters here: if the server call throws, the local files are left in place and
    // onSeriesDeleted is not called.
    try {
        client.deleteSeries(token, series.id)
        store.deleteSeriesFiles(series.id)
        onSeriesDeleted()
    } catch (e: Exception) {
        localStatus.value = String.format(strings.cantDeleteOffline, cleanError(e))
    }
}
