/*
 * Draws one speed preset label, which is black when selected and secondary-coloured otherwise.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

@Composable
internal fun OfflineSpeedPresetText(preset: Float, isSelected: Boolean) {
    // Formats with one decimal under Locale.US, so the separator is always a dot: 1.5f shows
    // "1.5x" and 2f shows "2.0x", never "2,0x".
    Text(
        text = String.format(Locale.US, "%.1fx", preset),
        color = if (isSelected) Color.Black else YataTextSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp)
    )
}
