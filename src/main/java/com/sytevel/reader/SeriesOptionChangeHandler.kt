package com.sytevel.reader

import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.YataStrings

/**
 * Adapts onOptionChanged to a plain (Boolean) -> Unit callback, forwarding every captured state
 * plus the new value on each call.
 */
class SeriesOptionChangeHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val keepAll: androidx.compose.runtime.MutableState<Boolean>,
    private val client: YataApiClient,
    private val token: String,
    private val series: MangaSeries,
    private val onSeriesUpdated: () -> Unit,
    private val strings: YataStrings,
    private val downloadAll: androidx.compose.runtime.MutableState<Boolean>,
    private val localStatus: androidx.compose.runtime.MutableState<String>
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        onOptionChanged(scope, keepAll, client, token, series, onSeriesUpdated, strings, downloadAll, localStatus, value)
    }
}
