/*
 * Renders one recommended source as a full-width rounded card inside a lazy list. The entry is
 * looked up by its index in items. The card body is handed to RecommendedSourceCardContent along
 * with the clipboard and context this class holds.
 */
package com.sytevel.reader

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.sytevel.reader.api.RecommendedSource

internal class RecommendedSourceItem(
    private val items: List<RecommendedSource>,
    private val clipboard: ClipboardManager,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be within the bounds of items, or this throws.
        val source = items[index]
        // A faint translucent white border outlines each card, and only vertical padding separates
        // neighbouring cards.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = YataCardBg),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
        ) {
            RecommendedSourceCardContent(source, clipboard, context)
        }
    }
}
