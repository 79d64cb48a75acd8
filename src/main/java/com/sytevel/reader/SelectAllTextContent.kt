package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.sytevel.reader.api.MangaSeries

// Label of the share-list dialog's toggle button: "Clear all" once every series is chosen, else "Select all".
internal class SelectAllTextContent(
    private val chosen: List<MangaSeries>,
    private val series: List<MangaSeries>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only sizes are compared, so two empty lists show "Clear all"; these labels are fixed
        // English, not YataStrings.
        Text(if (chosen.size == series.size) "Clear all" else "Select all", color = YataGold)
    }
}
