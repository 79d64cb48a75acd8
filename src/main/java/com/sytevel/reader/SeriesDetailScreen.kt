/*
 * Shows one series and drives its actions: option switches saved to the server, a card for the
 * next unread chapter, and per-chapter read toggles and downloads. Remembered state holds a status
 * line (localStatus), the two option values, the id that the next-chapter card compares with, and
 * a counter that forces a redraw. Downloads from the list pass through guardDownload, which
 * receives the work as a callback and decides whether it runs. The next-chapter card downloads
 * directly; an effect watching localStatus sends that download back through guardDownload when it
 * failed at the download limit.
 */
package com.sytevel.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import kotlinx.coroutines.launch

/**
 * A series: sync and delete in the top bar, its two options, the next chapter to read, and the
 * chapter list with mark read / unread and download.
 */
@Composable
internal fun SeriesDetailScreen(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    series: MangaSeries,
    syncBanner: MutableState<String?>,
    guardDownload: (() -> Unit) -> Unit,
    onBack: () -> Unit,
    onOpenEpisode: (EpisodeItem) -> Unit,
    onSeriesUpdated: () -> Unit,
    onSeriesDeleted: () -> Unit,
    onReadChanged: () -> Unit,
) {
    val strings = LocalYataStrings.current
    val scope = rememberCoroutineScope()
    // Keyed on the series id, so opening another series starts with an empty status line.
    val localStatus = remember(series.id) { mutableStateOf("") }
    // Also keyed on the series' own value, so a reload that brings a new value replaces the switch
    // state. Otherwise the switch keeps what the user set.
    val keepAll = remember(series.id, series.keepAllEpisodes) { mutableStateOf(series.keepAllEpisodes) }
    val downloadAll = remember(series.id, series.downloadAll) { mutableStateOf(series.downloadAll) }
    // Compared with nextToRead's id to tell the next-chapter card whether its download is running.
    val downloadingEpId = remember { mutableStateOf<String?>(null) }
    val refreshTrigger = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Sorting by chapter number puts the list, the scroll target and nextToRead in reading order,
    // whatever order the episodes arrive in.
    val episodes = series.episodes.sortedBy { it.chapterNumber }
    // The next chapter is the lowest-numbered unread one at or above startChapter. With
    // startChapter 10 and chapters 8 (unread), 10 (read) and 11 (unread), it is 11. It is null
    // when none qualifies, which hides the card and the jump button.
    val nextToRead = episodes.firstOrNull { !it.isRead && it.chapterNumber >= series.startChapter }
    // isEpisodeDownloaded is a plain store call, not state, so only this read of the counter makes
    // the screen recompose after a download is saved.
    refreshTrigger.intValue // a finished download redraws the marks below

    // The next chapter's own button downloads without asking first; when the free limit stopped
    // it, the limit dialog opens and a watched video lets that download go on.
    LaunchedEffect(localStatus.value) {
        // A failure is recognised by the text before %s in downloadFailedFormat, so this check
        // depends on that format. With a format such as "Download failed: %s", any status starting
        // "Download failed: " matches. canDownloadMoreEpisodes keeps other failures from reopening
        // the limit dialog. The effect reruns only when the status text changes.
        if (nextToRead != null && localStatus.value.startsWith(strings.downloadFailedFormat.substringBefore("%s")) &&
            !store.canDownloadMoreEpisodes()
        ) guardDownload {
            scope.launch { downloadNextEpisode(nextToRead, strings, store, apiClient, token, series, onOpenEpisode, downloadingEpId, localStatus) }
        }
    }
    // List downloads go through guardDownload before any work starts. The counter passed along is
    // what redraws the row once the file is saved.
    val download: (EpisodeItem) -> Unit = { ep ->
        guardDownload { scope.launch { downloadEpisodeAndRefresh(series to ep, store, apiClient, token, syncBanner, refreshTrigger) } }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, strings.back, tint = YataTextPrimary) }
            Text(series.title, Modifier.weight(1f), color = YataTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The helper returns a RowScope content lambda, which is invoked here with this Row as
            // its receiver.
            SeriesDetailTopBarActions(scope, strings, apiClient, token, series, store, onSeriesUpdated, onSeriesDeleted, localStatus).invoke(this)
        }
        // SeriesActiveBanner(it) returns content that is called at once. Nothing is drawn while
        // syncBanner is null.
        syncBanner.value?.let { SeriesActiveBanner(it)() }
        Column(Modifier.padding(horizontal = 16.dp)) {
            if (localStatus.value.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(localStatus.value, Modifier.weight(1f), color = YataGold, fontSize = 12.sp)
                    // The save button appears only for a status that starts with the text before
                    // %s in cantSaveOptionOffline. Tapping it clears the status first, so the
                    // button disappears while the retry runs.
                    if (localStatus.value.startsWith(strings.cantSaveOptionOffline.substringBefore("%s"))) {
                        TextButton(onClick = {
                            localStatus.value = ""
                            scope.launch { saveSeriesOptionsFromRetry(apiClient, token, series, onSeriesUpdated, strings, keepAll, downloadAll, localStatus) }
                        }) { Text(strings.save) }
                    }
                }
            }
            // Keep-all changes go to SeriesOptionChangeHandler, which gets both switch states and
            // the status line.
            OptionSwitch(strings.keepAllDownloadedEpisodes, keepAll.value, strings.keepAllHint,
                SeriesOptionChangeHandler(scope, keepAll, apiClient, token, series, onSeriesUpdated, strings, downloadAll, localStatus))
            OptionSwitch(strings.downloadWholeSeries, downloadAll.value,
                String.format(strings.downloadEveryChapterFormat, store.formatCh(series.startChapter))) {
                // The switch flips at once, before the save finishes. saveSeriesOptions receives
                // both state holders and the status line.
                downloadAll.value = it
                scope.launch { saveSeriesOptions(apiClient, token, series, onSeriesUpdated, strings, keepAll, downloadAll, localStatus) }
            }
            if (nextToRead != null) {
                Card(colors = CardDefaults.cardColors(containerColor = YataCardBg), modifier = Modifier.padding(vertical = 6.dp)) {
                    NextEpisodeCardContent(
                        isNextDownloading = downloadingEpId.value == nextToRead.id,
                        isNextDownloaded = store.isEpisodeDownloaded(series.id, nextToRead.id),
                        onOpenEpisode = onOpenEpisode, nextToRead = nextToRead, scope = scope, strings = strings,
                        store = store, apiClient = apiClient, token = token, series = series,
                        downloadingEpId = downloadingEpId, localStatus = localStatus,
                    )
                }
                // Scrolling is a suspend call, so it runs in the screen's scope. It targets
                // nextToRead within the sorted list.
                TextButton(onClick = { scope.launch { scrollToNextToRead(episodes, listState, nextToRead) } }) {
                    Text(strings.focusNext, color = YataGold)
                }
            }
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
            // Rows are keyed by episode id, so each row's state follows its chapter when the list
            // changes.
            items(episodes, key = { it.id }) { ep ->
                val downloaded = store.isEpisodeDownloaded(series.id, ep.id)
                // A tap opens a downloaded chapter. Otherwise it starts the same guarded download
                // as the download icon.
                Row(
                    Modifier.fillMaxWidth().clickable { if (downloaded) onOpenEpisode(ep) else download(ep) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(ep.chapterTitle, color = if (ep.isRead) YataTextSecondary else YataTextPrimary, fontWeight = FontWeight.SemiBold)
                        // The nextToRead row gets the next-up badge first. Then one of four texts
                        // follows, chosen by the read and downloaded flags: a read chapter not yet
                        // downloaded shows strings.read.
                        Text(
                            (if (ep.id == nextToRead?.id) strings.nextUpBadge + " • " else "") + when {
                                ep.isRead && downloaded -> strings.readOfflineReady
                                ep.isRead -> strings.read
                                downloaded -> strings.unreadDownloaded
                                else -> strings.unreadTapToDownload
                            },
                            color = YataTextSecondary, fontSize = 11.sp
                        )
                    }
                    // The store queues the flipped flag together with the chapter's saved last
                    // page. ep.isRead itself does not change here, so onReadChanged lets the
                    // caller reload the series.
                    IconButton(onClick = {
                        store.queueReadChange(ep.id, !ep.isRead, store.getEpisodeLastPage(ep.id))
                        onReadChanged()
                    }) { Icon(Icons.Default.CheckCircle, strings.toggleRead, tint = if (ep.isRead) YataGreen else YataTextSecondary) }
                    // The download icon is drawn only for chapters not yet downloaded.
                    if (!downloaded) {
                        IconButton(onClick = { download(ep) }) { Icon(Icons.Default.Download, strings.downloadChapter, tint = YataGold) }
                    }
                }
            }
        }
    }
}
