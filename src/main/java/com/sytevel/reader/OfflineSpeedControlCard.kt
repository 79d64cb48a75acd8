/*
 * Wraps the reader's scroll-speed controls in a floating rounded card, capped at 310 dp wide, with
 * a translucent background and a thin gold border. The card keeps no state of its own: it passes
 * the shared speed state, the visibility state and the store unchanged to SpeedControlContent. As
 * an AnimatedVisibilityScope extension, it can only be called inside AnimatedVisibility content.
 */
package com.sytevel.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sytevel.reader.data.OfflineMangaStore

@Composable
internal fun AnimatedVisibilityScope.OfflineSpeedControlCard(
    scrollSpeed: MutableFloatState,
    showSpeedControl: MutableState<Boolean>,
    store: OfflineMangaStore
) {
    Card(
        modifier = Modifier.widthIn(max = 310.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = YataCardBg.copy(alpha = 0.96f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        border = BorderStroke(1.dp, YataGold.copy(alpha = 0.4f))
    ) {
        // SpeedControlContent returns a lambda, which runs here with the card's ColumnScope as its
        // receiver.
        SpeedControlContent(
            scrollSpeed = scrollSpeed,
            showSpeedControl = showSpeedControl,
            store = store
        ).invoke(this)
    }
}
