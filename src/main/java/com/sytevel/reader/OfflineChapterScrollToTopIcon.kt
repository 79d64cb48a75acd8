/*
 * Draws the 26 dp up-arrow icon for the scroll-to-top control. Its accessibility label comes from
 * the localized scrollToTop string, which is what screen readers announce.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sytevel.reader.i18n.YataStrings

@Composable
internal fun OfflineChapterScrollToTopIcon(strings: YataStrings) {
    Icon(
        Icons.Default.KeyboardArrowUp,
        contentDescription = strings.scrollToTop,
        modifier = Modifier.size(26.dp)
    )
}
