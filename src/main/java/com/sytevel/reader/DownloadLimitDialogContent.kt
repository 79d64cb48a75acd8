/*
 * Renders the rewarded-ad button of a download-limit dialog and runs the ad flow from its click.
 * When canWatch is true, a click marks isAdBuffering, clears any old error and asks YataAdManager
 * to show a rewarded ad. Each of the three callbacks clears the buffering flag, and only the
 * reward path records the watch in store and calls onRewardEarned. When canWatch is false, the
 * click only shows reason as the error. While buffering, the button is disabled and shows a
 * spinner.
 */
package com.sytevel.reader

import android.app.Activity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.ads.YataAdManager
import com.sytevel.reader.data.OfflineMangaStore

internal class DownloadLimitDialogContent(
    private val canWatch: Boolean,
    private val reason: String,
    private val activity: Activity,
    private val store: OfflineMangaStore,
    private val onRewardEarned: () -> Unit,
    private val isAdBuffering: MutableState<Boolean>,
    private val adErrorMessage: MutableState<String?>,
) {
    @Composable
    fun Content() {
        Button(
            onClick = {
                if (canWatch) {
                    // Setting buffering before the ad call disables the button on the next
                    // recomposition, so later taps do not request a second ad while one is
                    // loading.
                    isAdBuffering.value = true
                    adErrorMessage.value = null
                    YataAdManager.showRewardedAd(
                        activity = activity,
                        onRewardEarned = {
                            isAdBuffering.value = false
                            store.recordRewardedAdWatched()
                            onRewardEarned()
                        },
                        onDismissedWithoutReward = {
                            isAdBuffering.value = false
                        },
                        onFailedToLoad = { error ->
                            isAdBuffering.value = false
                            adErrorMessage.value = error
                        },
                    )
                } else {
                    // No ad is requested here. reason is surfaced through adErrorMessage, the same
                    // state the load-failure callback writes.
                    adErrorMessage.value = reason
                }
            },
            enabled = !isAdBuffering.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB)),
        ) {
            // Both branches read isAdBuffering, so the label switches back as soon as any callback
            // resets it.
            if (isAdBuffering.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("Loading Ad...", fontSize = 13.sp)
            } else {
                Text("🎬 Watch Video (+5 Ch.)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
