package com.sytevel.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SeriesActiveBanner(
    private val activeBanner: String
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // Shows activeBanner as-is in small gold text; an empty string still occupies its padding.
        androidx.compose.material3.Text(
            text = activeBanner,
            modifier = androidx.compose.ui.Modifier.padding(
                horizontal = 16.dp,
                vertical = 8.dp
            ),
            color = YataGold,
            fontSize = 12.sp
        )
    }
}
