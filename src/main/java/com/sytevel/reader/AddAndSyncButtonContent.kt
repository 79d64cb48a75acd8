/*
 * Holds the bold text label composable for a button, kept in a var so the lambda can be
 * reassigned.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The lambda has a RowScope receiver, matching the content slot a Button passes to it.
 */
internal object AddAndSyncButtonContent {
    // Content of a Button
    var label: @Composable RowScope.() -> Unit = {
        Text("Add & Sync Offline", fontWeight = FontWeight.Bold)
    }
}
