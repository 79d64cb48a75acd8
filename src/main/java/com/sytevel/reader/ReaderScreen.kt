/*
 * Shows one chapter in two layers. ReaderScreen checks whether the chapter is on the device and,
 * if not, hands a download to guardDownload and shows a spinner or the error. ChapterContent then
 * lays out pages or paragraphs in a LazyColumn that ends with a finish item. The reading position
 * is written to the store whenever the first visible item changes, on pause and on leaving, and is
 * read back to restore the list. Finishing queues a read change, updates seriesList at once and
 * moves readingEpisode to the next chapter or back to null.
 */
package com.sytevel.reader

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import kotlinx.coroutines.launch

/**
 * Reads a downloaded chapter: manga pages or novel paragraphs, with page progress, scroll to top,
 * auto-scroll and its speed panel. The position is kept when leaving and when the app goes to the
 * background, and resumed. A chapter not yet on the device is downloaded first.
 */
@Composable
internal fun ReaderScreen(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    series: MangaSeries,
    episode: EpisodeItem,
    seriesList: MutableState<List<MangaSeries>>,
    syncBanner: MutableState<String?>,
    readingEpisode: MutableState<Pair<MangaSeries, EpisodeItem>?>,
    guardDownload: (() -> Unit) -> Unit,
) = key(episode.id) {
    val strings = LocalYataStrings.current
    val scope = rememberCoroutineScope()
    // Because the whole body sits inside key(episode.id), this and every other remembered value
    // start fresh when the chapter changes.
    var downloaded by remember { mutableStateOf(store.isEpisodeDownloaded(series.id, episode.id)) }
    var downloadError by remember { mutableStateOf<String?>(null) }
    if (!downloaded) {
        // The download is passed to guardDownload as a callback and runs only if that callback is
        // invoked. It is launched in this screen's scope, and its Boolean result becomes
        // downloaded, which swaps in the chapter content.
        LaunchedEffect(Unit) {
            guardDownload {
                scope.launch {
                    try {
                        downloaded = store.downloadEpisode(apiClient, token, series.id, episode, forceManual = true)
                    } catch (e: Exception) {
                        // Setting an error replaces the spinner with the message, and nothing
                        // retries on its own.
                        downloadError = cleanError(e)
                    }
                }
            }
        }
    }
    Column(Modifier.fillMaxSize().background(YataDarkBg)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing readingEpisode is how the reader is left, and ChapterContent saves the
            // position as it leaves composition.
            IconButton(onClick = { readingEpisode.value = null }) { Icon(Icons.Default.ArrowBack, strings.back, tint = YataTextPrimary) }
            Text(episode.chapterTitle, Modifier.weight(1f), color = YataTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        syncBanner.value?.let { SeriesActiveBanner(it)() }
        if (!downloaded) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                if (downloadError == null) CircularProgressIndicator(color = YataGold)
                Text(
                    downloadError ?: if (series.isNovel) strings.downloadingNovelText else strings.downloadingChapterPages,
                    color = YataTextSecondary, modifier = Modifier.padding(16.dp)
                )
            }
        } else {
            // Composed only once downloaded is true, so its remembered page and paragraph lists
            // are read from files that exist.
            ChapterContent(store, apiClient, token, series, episode, seriesList, syncBanner, readingEpisode)
        }
    }
}

@Composable
private fun ChapterContent(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    series: MangaSeries,
    episode: EpisodeItem,
    seriesList: MutableState<List<MangaSeries>>,
    syncBanner: MutableState<String?>,
    readingEpisode: MutableState<Pair<MangaSeries, EpisodeItem>?>,
) {
    val strings = LocalYataStrings.current
    val scope = rememberCoroutineScope()
    // Both lists are loaded, but only the one matching isNovel is shown and counted in total.
    val isNovel = store.isNovelEpisode(series.id, episode.id)
    val pages = remember { store.getDownloadedEpisodePages(series.id, episode.id) }
    val paragraphs = remember { store.getDownloadedNovelParagraphs(series.id, episode.id) }
    val total = if (isNovel) paragraphs.size else pages.size
    // Opens at the saved item index and the pixel offset within it, resuming where the chapter was
    // left.
    val listState = rememberLazyListState(store.getEpisodeLastPage(episode.id), store.getEpisodeLastOffset(episode.id))
    val scrollSpeed = remember { mutableFloatStateOf(store.getAutoScrollSpeed()) }
    val showSpeedControl = remember { mutableStateOf(false) }
    var autoScroll by remember { mutableStateOf(false) }
    // The next chapter is the lowest chapterNumber above the current one. With chapters 1, 2, 2.5
    // and 3 while reading 2, next is 2.5, and on the last chapter it is null.
    val next = series.episodes.sortedBy { it.chapterNumber }.firstOrNull { it.chapterNumber > episode.chapterNumber }

    fun savePosition() =
        store.saveReadingPosition(series.id, episode.id, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Saves on ON_PAUSE so the position survives the app going to the background.
    // LifecycleObserverDisposable supplies the result this effect runs when it is disposed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) savePosition() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Saves once more when the chapter leaves composition, for example on back or when moving to
    // the next chapter.
    DisposableEffect(Unit) { onDispose { savePosition() } }
    // Each new page is kept at once, so the chapter list shows where reading stopped.
    LaunchedEffect(listState) { snapshotFlow { listState.firstVisibleItemIndex }.collect { savePosition() } }
    // The loop runs while autoScroll is true, and the effect restarts whenever that flag flips, so
    // pausing ends the old loop. Each frame scrolls speed × 2 pixels, so a speed of 1.5 gives 3
    // pixels per frame. When scrollBy consumes nothing, the end has been reached and auto-scroll
    // turns itself off.
    LaunchedEffect(autoScroll) {
        while (autoScroll) {
            withFrameNanos { }
            if (listState.scrollBy(scrollSpeed.floatValue * 2f) == 0f) autoScroll = false
        }
    }
    // Queues the chapter as read with total - 1 as its last position, then applies the queued
    // changes to seriesList so the library shows the change before any server flush.
    fun markRead() {
        store.queueReadChange(episode.id, true, total - 1)
        seriesList.value = store.applyPendingReads(seriesList.value)
    }

    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = RoundedCornerShape(12.dp), color = Color.Black.copy(alpha = 0.5f)) {
            // The footer item sits at index total, so index + 1 is capped: with 20 pages and the
            // footer on top, index 20 would show 21 and is shown as 20.
            OfflineChapterPageProgressText(strings, minOf(listState.firstVisibleItemIndex + 1, total), total)
        }
        Text(
            String.format(if (isNovel) strings.paragraphsNovelReaderFormat else strings.pagesOfflineReaderFormat, total),
            Modifier.weight(1f).padding(start = 8.dp), color = YataTextSecondary, fontSize = 11.sp
        )
        IconButton(onClick = { showSpeedControl.value = !showSpeedControl.value }) { Icon(Icons.Default.Speed, strings.scrollSpeed, tint = YataGold) }
        IconButton(onClick = { autoScroll = !autoScroll }) {
            Icon(if (autoScroll) Icons.Default.Pause else Icons.Default.PlayArrow, "Auto-scroll", tint = YataGold)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The novel theme picks the text and page colours, while manga pages always use the dark
        // background.
        val (textColor, pageColor) = when (store.getNovelTheme()) {
            "light" -> Color(0xFF1F2937) to Color(0xFFF8FAFC)
            "sepia" -> Color(0xFF4B3621) to Color(0xFFF4ECD8)
            else -> YataTextPrimary to YataDarkBg
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().background(if (isNovel) pageColor else YataDarkBg)) {
            if (isNovel) {
                // Font size and family are read from the store when each paragraph is composed,
                // and unknown family values fall back to sans-serif.
                offlineReaderItems(paragraphs) { paragraph ->
                    Text(
                        paragraph, Modifier.padding(horizontal = 18.dp, vertical = 8.dp), color = textColor,
                        fontSize = store.getNovelFontSize().sp,
                        fontFamily = when (store.getNovelFontFamily()) {
                            "serif" -> FontFamily.Serif
                            "monospace" -> FontFamily.Monospace
                            else -> FontFamily.SansSerif
                        },
                    )
                }
            } else {
                offlinePageItems(pages)
            }
            // The footer comes after all content items, at index total.
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(String.format(strings.endOfFormat, episode.chapterTitle), color = YataTextSecondary)
                    // Marks the chapter read locally, then flushes queued read changes to the
                    // server in the background without leaving the reader.
                    OutlinedButton(onClick = { markRead(); scope.launch { store.flushPendingReads(apiClient, token) } }) {
                        Text(strings.markAsRead, color = YataGold)
                    }
                    // Marks the chapter read, closes the reader at once when there is no next
                    // chapter, and hands next, whether null or not, to advanceReadingEpisode.
                    Button(
                        onClick = {
                            markRead()
                            if (next == null) readingEpisode.value = null
                            scope.launch { advanceReadingEpisode(next, store, apiClient, token, seriesList, series, syncBanner, readingEpisode) }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
                    ) {
                        Text(if (next != null) String.format(strings.finishAndReadNextFormat, store.formatCh(next.chapterNumber)) else strings.finishAndMarkRead)
                    }
                }
            }
        }
        AnimatedVisibility(showSpeedControl.value, Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
            OfflineSpeedControlCard(scrollSpeed, showSpeedControl, store)
        }
        // The scroll-to-top button appears only after the first item has scrolled fully out of
        // view.
        if (listState.firstVisibleItemIndex > 0) {
            SmallFloatingActionButton(
                onClick = { scope.launch { scrollToTop(listState) } },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = YataCrimson,
            ) { OfflineChapterScrollToTopIcon(strings) }
        }
    }
}
