/*
 * Holds the two top-bar icons of the series detail screen as composable lambdas, each a Material
 * icon with a localized description. Both are var, so other code can swap in different content.
 */
package com.sytevel.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.sytevel.reader.i18n.LocalYataStrings

/** Icons of the series detail top bar: sync now and delete the series. */
internal object SeriesDetailTopBarIcons {
    var syncNow: @Composable () -> Unit = {
        Icon(Icons.Default.Sync, LocalYataStrings.current.syncNow, tint = YataGold)
    }
    var deleteSeries: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteOutline, LocalYataStrings.current.deleteSeries, tint = YataCrimson)
    }
}
