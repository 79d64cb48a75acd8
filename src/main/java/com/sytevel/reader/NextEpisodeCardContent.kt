/*
 * Draws the "next up" card row: a badge line with the saved resume page and an offline check mark,
 * the chapter title, and at the end either a spinner or an action button. The caller works out the
 * downloading and downloaded state and passes them in, and the card only reads them. Tapping the
 * button opens the episode straight away when it is offline. Otherwise it launches
 * downloadNextEpisode in the given scope with the API client, token, series, open callback and the
 * two shared MutableState holders.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.NextEpisodeCardContent(
    isNextDownloading: Boolean,
    isNextDownloaded: Boolean,
    onOpenEpisode: (EpisodeItem) -> Unit,
    nextToRead: EpisodeItem,
    scope: CoroutineScope,
    strings: YataStrings,
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    series: MangaSeries,
    downloadingEpId: MutableState<String?>,
    localStatus: MutableState<String>
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment  = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives the text column all the width the button does not use, so a long chapter
        // title is squeezed instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    strings.nextUpToReadBadge,
                    color = YataGold, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )
                val lastPage = store.getEpisodeLastPage(nextToRead.id)
                // A value of zero or less means no saved page, so the resume badge is skipped.
                if (lastPage > 0) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = YataGold.copy(alpha = 0.20f)
                    ) {
                        // The label shows the stored page plus one, so a stored 4 is displayed as
                        // page 5.
                        Text(
                            strings.pageLabel.format(
                                lastPage + 1
                            ),
                            color = YataGold, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                // The check mark appears only when the episode is already stored offline, while
                // the spacer before it is drawn either way.
                if (isNextDownloaded) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF2A9D8F).copy(alpha = 0.30f)
                    ) {
                        Text("✓", color = Color(0xFF2A9D8F), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                }
            }
            Text(
                nextToRead.chapterTitle,
                color = YataTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
        }
        // While a download is in progress the spinner takes the button's place, so the card offers
        // no second tap for this episode until the flag clears.
        if (isNextDownloading) {
            CircularProgressIndicator(
                Modifier.size(24.dp), color = YataGold, strokeWidth = 2.dp
            )
        } else {
            // The click lambda is remembered, so the same instance is reused across recompositions
            // until one of the keyed values changes.
            Button(
                // Opens the episode if it is already offline, otherwise downloads it first
                onClick = remember(isNextDownloaded, onOpenEpisode, nextToRead, scope, strings, store, apiClient, token, series) { {
                    if (isNextDownloaded) onOpenEpisode(nextToRead)
                    else {
                        // The download runs as a coroutine in the caller's scope, so the click
                        // returns at once, and the open callback is passed along rather than
                        // called here.
                        scope.launch {
                            downloadNextEpisode(nextToRead, strings, store, apiClient, token, series, onOpenEpisode, downloadingEpId, localStatus)
                        }
                    }
                } },
                shape  = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = YataGold
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) { NextUpButtonContent(store, nextToRead, strings) }
        }
    }
}
