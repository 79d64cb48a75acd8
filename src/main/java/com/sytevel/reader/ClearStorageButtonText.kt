/*
 * Shows the localized clear-storage label as a single Text, for use inside a button's RowScope
 * content.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.sytevel.reader.i18n.YataStrings

// Label of the Settings "Clear storage" button: white, bold.
internal class ClearStorageButtonText(private val strings: YataStrings) {
    @Composable
    operator fun RowScope.invoke() {
        // Only colour and weight are set, so the size comes from the surrounding text style.
        Text(strings.clearStorageBtn, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
