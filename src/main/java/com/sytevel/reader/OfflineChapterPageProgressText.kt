/*
 * Draws the offline chapter reader's page counter as small semi-bold white text at 90% opacity.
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

import com.sytevel.reader.i18n.YataStrings

import java.util.Locale

@Composable
internal fun OfflineChapterPageProgressText(strings: YataStrings, curPage: Int, totalItems: Int) {
    // Locale.US keeps the digits ASCII whatever the device locale. pageProgressFormat is filled
    // with curPage and then totalItems, so a format "%d / %d" with 3 and 20 gives "3 / 20".
    Text(
        text = String.format(Locale.US, strings.pageProgressFormat, curPage, totalItems),
        color = Color.White.copy(0.9f),
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
    )
}
