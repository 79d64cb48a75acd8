/*
 * Draws two icon buttons for the series detail top bar: one syncs the series through updateSeries
 * and the other removes it through deleteSeries. Both share the same client, token, store and
 * localStatus, so results and errors from either action show up in that one status state.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SeriesDetailTopBarActions(
    private val scope: CoroutineScope,
    private val strings: YataStrings,
    private val client: YataApiClient,
    private val token: String,
    private val series: MangaSeries,
    private val store: OfflineMangaStore,
    private val onSeriesUpdated: () -> Unit,
    private val onSeriesDeleted: () -> Unit,
    private val localStatus: MutableState<String>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = {
                scope.launch {
                    updateSeries(strings, client, token, series, store, onSeriesUpdated, localStatus)
                }
            },
            content = SeriesDetailTopBarIcons.syncNow
        )

        IconButton(
            onClick = {
                scope.launch {
                    deleteSeries(client, token, series, store, onSeriesDeleted, strings, localStatus)
                }
            },
            content = SeriesDetailTopBarIcons.deleteSeries
        )
    }
}
