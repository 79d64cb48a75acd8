/*
 * Renders a compact panel for adjusting an auto-scroll speed, keeping the chosen speed in shared
 * Compose state and in the offline store. A header shows the current value and a close button. A
 * middle row offers step buttons around a slider, and a bottom row offers fixed presets. Every
 * input path first writes scrollSpeed and then passes the same value to setAutoScrollSpeed, so the
 * on-screen value and the stored value change together. Speeds stay within 0.2 to 5.0 and are held
 * to one decimal place.
 */
package com.sytevel.reader

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytevel.reader.data.OfflineMangaStore

import kotlin.math.roundToInt

/**
 * The caller owns both state holders, and this class only reads and writes them. The caller
 * therefore sees speed changes and the panel closing without needing a callback.
 */
internal class SpeedControlContent(
    private val scrollSpeed: MutableFloatState,
    private val showSpeedControl: MutableState<Boolean>,
    private val store: OfflineMangaStore,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.Speed,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = YataGold,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Scroll Speed",
                        color = YataTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = YataGold.copy(alpha = 0.2f),
                    ) {
                        // Receives the state holder rather than a float, so it reads the live
                        // speed itself.
                        SpeedValueContent(scrollSpeed = scrollSpeed)
                    }
                    Spacer(Modifier.width(6.dp))
                    IconButton(
                        onClick = { showSpeedControl.value = false },
                        modifier = Modifier.size(22.dp),
                    ) {
                        Icon(
                            Icons.Default.Close,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = YataTextSecondary,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick =
                        remember(store) {
                            {
                                // Clamps before rounding so the result stays in range. At 0.2,
                                // subtracting 0.1 gives 0.1, which is clamped to 0.2, then times
                                // 10 gives 2 and divides back to 0.2. The round trip through an
                                // integer also drops float drift such as 1.1000001.
                                scrollSpeed.floatValue =
                                    scrollSpeed.floatValue.minus(0.1f).coerceIn(0.2f, 5.0f)
                                        .times(10f)
                                        .roundToInt()
                                        .div(10f)
                                store.setAutoScrollSpeed(scrollSpeed.floatValue)
                            }
                        },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(
                        Icons.Default.RemoveCircleOutline,
                        null,
                        tint = YataGold,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Slider(
                    value = scrollSpeed.floatValue,
                    onValueChange =
                        remember(store) {
                            {
                                // Snap to one decimal place
                                val snapped = it.times(10f).roundToInt().div(10f)
                                // The slider reports raw positions such as 1.2999999. Storing the
                                // snapped value keeps both state and store on tenths, matching the
                                // step grid.
                                scrollSpeed.floatValue = snapped
                                store.setAutoScrollSpeed(snapped)
                            }
                        },
                    modifier = Modifier.weight(1f),
                    valueRange = 0.2f..5.0f,
                    steps = 47,
                    colors =
                        SliderDefaults.colors(
                            thumbColor = YataGold,
                            activeTrackColor = YataCrimson,
                            inactiveTrackColor = Color.DarkGray,
                        ),
                )
                IconButton(
                    onClick =
                        remember(store) {
                            {
                                // Uses the same clamp-then-round as the minus button. At 5.0 the
                                // sum 5.1 is clamped back to 5.0, so repeated taps at the top
                                // leave the speed unchanged.
                                scrollSpeed.floatValue =
                                    scrollSpeed.floatValue.plus(0.1f).coerceIn(0.2f, 5.0f)
                                        .times(10f)
                                        .roundToInt()
                                        .div(10f)
                                store.setAutoScrollSpeed(scrollSpeed.floatValue)
                            }
                        },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(
                        Icons.Default.AddCircleOutline,
                        null,
                        tint = YataGold,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                val presets = listOf(0.5f, 1.0f, 1.5f, 2.0f, 3.0f)
                for (v in presets) {
                    // Because speeds are kept on tenths, the 0.05 tolerance matches a preset only
                    // when the speed equals it. For example, 1.0 highlights the 1.0 chip, while
                    // 1.1, which is 0.1 away, highlights none. Presets are at least 0.5 apart, so
                    // at most one chip is highlighted.
                    val isNearest = kotlin.math.abs(scrollSpeed.floatValue - v) < 0.05f
                    Surface(
                        modifier =
                            Modifier.clickable(
                                onClick =
                                    remember(v, store) {
                                        {
                                            // Every preset value already lies inside 0.2 to 5.0
                                            // and sits on a tenth, so no clamping or rounding is
                                            // applied here.
                                            scrollSpeed.floatValue = v
                                            store.setAutoScrollSpeed(v)
                                        }
                                    },
                            ),
                        shape = RoundedCornerShape(6.dp),
                        color = if (isNearest) YataGold else YataDarkBg,
                        border =
                            BorderStroke(
                                1.dp,
                                if (isNearest) YataGold else Color.Gray.copy(alpha = 0.3f),
                            ),
                    ) {
                        OfflineSpeedPresetText(preset = v, isSelected = isNearest)
                    }
                }
            }
        }
    }
}
