/*
 * Holds one banner string, fixed at construction, and when invoked draws it as small gold text
 * with 16 dp side padding and 8 dp top and bottom padding.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SeriesActiveBanner(
    private val activeBanner: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = activeBanner,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 8.dp
            ),
            color = YataGold,
            fontSize = 12.sp
        )
    }
}
