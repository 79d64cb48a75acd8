/*
 * Supplies the copy icon for a button, drawn at 18 dp with the YataTextSecondary tint.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CopyLinkButtonContent {
    /**
     * The non-null description "Copy Link" lets accessibility services announce the icon, and the
     * var allows the lambda to be replaced.
     */
    var icon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, "Copy Link", Modifier.size(18.dp), YataTextSecondary)
    }
}
