package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.YataStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The keep-all switch changed: shows the new value at once and saves both options to the server. */
internal fun onOptionChanged(
    scope: CoroutineScope,
    keepAll: MutableState<Boolean>,
    client: YataApiClient,
    token: String,
    series: MangaSeries,
    onSeriesUpdated: () -> Unit,
    strings: YataStrings,
    downloadAll: MutableState<Boolean>,
    localStatus: MutableState<String>,
    value: Boolean
) {
    keepAll.value = value
    scope.launch { saveSeriesOptions(client, token, series, onSeriesUpdated, strings, keepAll, downloadAll, localStatus) }
}
