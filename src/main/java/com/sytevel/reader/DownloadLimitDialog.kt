/*
 * Shows an alert with the stored-chapter count against the free limit, the bonus tickets and
 * today's rewarded videos. The confirm button is handed to DownloadLimitDialogContent, together
 * with the rewarded-ad eligibility and two pieces of state. Close only calls onDismiss.
 */
package com.sytevel.reader

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings

/** The free account's stored-chapter limit was reached: watch a rewarded video for more, or close. */
@Composable
internal fun DownloadLimitDialog(store: OfflineMangaStore, activity: Activity, onDismiss: () -> Unit, onRewardEarned: () -> Unit) {
    val strings = LocalYataStrings.current
    // Both holders are remembered here and passed to the confirm button's content, so a buffering
    // flag or ad error it records survives recomposition. A non-null error is shown below the
    // counters.
    val isAdBuffering = remember { mutableStateOf(false) }
    val adErrorMessage = remember { mutableStateOf<String?>(null) }
    // Re-read on every recomposition as a pair: whether a video may be watched, and the reason.
    val (canWatch, reason) = store.canWatchRewardedAd()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.downloadLimitTitle) },
        text = {
            Column {
                Text("${strings.storedChapters} ${store.countDownloadedEpisodes()} / ${OfflineMangaStore.BASE_FREE_CHAPTER_LIMIT}", fontSize = 13.sp)
                Text("${strings.bonusTickets} ${store.getBonusDownloadTickets()}", fontSize = 13.sp)
                Text("${strings.rewardedVideosToday} ${store.getRewardedAdsWatchedToday()} / ${OfflineMangaStore.MAX_DAILY_REWARDED_ADS}", fontSize = 13.sp)
                adErrorMessage.value?.let { Text(it, color = YataCrimson, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            DownloadLimitDialogContent(canWatch, reason, activity, store, onRewardEarned, isAdBuffering, adErrorMessage).Content()
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.close) } },
    )
}
