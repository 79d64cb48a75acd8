/*
 * Supplies the open-in-browser icon for a button, drawn at 20 dp and tinted with YataGold.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object OpenWebsiteButtonContent {
    /**
     * Accessibility services announce the icon as "Open Website", and the var allows the lambda to
     * be reassigned.
     */
    var icon: @Composable () -> Unit = {
        Icon(Icons.Default.OpenInBrowser, "Open Website", Modifier.size(20.dp), YataGold)
    }
}
