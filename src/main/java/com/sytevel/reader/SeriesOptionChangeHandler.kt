/*
 * Adapts onOptionChanged to a plain (Boolean) -> Unit callback by holding every other argument it
 * needs, so UI code can pass this object wherever a boolean handler is expected.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.YataStrings
import kotlinx.coroutines.CoroutineScope

class SeriesOptionChangeHandler(
    private val scope: CoroutineScope,
    private val keepAll: MutableState<Boolean>,
    private val client: YataApiClient,
    private val token: String,
    private val series: MangaSeries,
    private val onSeriesUpdated: () -> Unit,
    private val strings: YataStrings,
    private val downloadAll: MutableState<Boolean>,
    private val localStatus: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The caller's boolean is passed on unchanged as the last argument.
        onOptionChanged(scope, keepAll, client, token, series, onSeriesUpdated, strings, downloadAll, localStatus, value)
    }
}
