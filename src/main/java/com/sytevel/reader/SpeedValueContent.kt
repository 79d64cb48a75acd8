/*
 * Shows the auto-scroll speed multiplier as a small bold gold label, formatted to one decimal
 * place.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The current auto-scroll speed, e.g. "1.5x". */
@Composable
internal fun SpeedValueContent(scrollSpeed: MutableFloatState) {
    // `Locale.US` keeps the decimal point a dot whatever the device locale; e.g. 2.0 shows as
    // "2.0x".
    Text(
        String.format(Locale.US, "%.1fx", scrollSpeed.floatValue),
        color = YataGold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
