/*
 * Supplies the folder-open icon for a button at the default icon size and tint.
 */
package com.sytevel.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object LoadListButtonContent {
    /**
     * A null content description leaves this icon unannounced by accessibility services.
     */
    var icon: @Composable () -> Unit = {
        Icon(Icons.Default.FolderOpen, null)
    }
}
