/*
 * Draws the library tab: a header with share, load-list and add actions, a sort selector that
 * saves its choice in the store, the optional sync banner, and then either the sorted series cards
 * or an empty-state column. The empty state fetches recommended sources from the server in the
 * background and lists them beneath its add and sample buttons. Series cards only report a tap
 * through onOpenSeries, and navigation, sharing and loading are left to the callbacks.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.RecommendedSource
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings

/**
 * The library: the series in the chosen sort (kept in the store), under the sync banner. An empty
 * library offers the server's recommended sources, the sample manga and adding a series.
 */
@Composable
internal fun LibraryScreen(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    series: List<MangaSeries>,
    syncBanner: String?,
    onOpenSeries: (MangaSeries) -> Unit,
    onAddSeries: () -> Unit,
    onTrySample: () -> Unit,
    onShare: () -> Unit,
    onOpenFile: () -> Unit,
    onPasteCode: () -> Unit,
) {
    val strings = LocalYataStrings.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Because the effect is keyed on emptiness, it runs again only when the library switches
    // between empty and non-empty. A failed fetch leaves an empty list, which also hides the
    // sources heading.
    var sources by remember { mutableStateOf<List<RecommendedSource>>(emptyList()) }
    LaunchedEffect(series.isEmpty()) {
        if (series.isEmpty()) sources = runCatching { apiClient.getRecommendedSources() }.getOrDefault(emptyList())
    }
    // Starts from the stored sort key, and picking a new option updates this state and the store
    // together.
    var sort by remember { mutableStateOf(LibrarySort.fromKey(store.getLibrarySort())) }
    var sortMenu by remember { mutableStateOf(false) }
    var loadMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 8.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(strings.tabLibrary, color = YataTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The subtitle follows the store's Wi-Fi-only setting as read on each
                // recomposition.
                Text(
                    if (store.getWifiOnlyDownload()) strings.offlineLibraryWifiOnly else strings.offlineLibraryAllNetworks,
                    color = YataTextSecondary, fontSize = 12.sp
                )
            }
            // Sharing is offered only when there is something to share.
            if (series.isNotEmpty()) {
                IconButton(onClick = onShare) { Icon(Icons.Default.Share, "Share my reading list", tint = YataGold) }
            }
            // The Box anchors the dropdown to the folder button, so the menu opens beside it.
            Box {
                IconButton(onClick = { loadMenu = true }, content = LoadListButtonContent.icon)
                DropdownMenu(expanded = loadMenu, onDismissRequest = { loadMenu = false }) {
                    // Each item closes the menu before calling its callback.
                    DropdownMenuItem(text = { Text("Open .yata file") }, onClick = { loadMenu = false; onOpenFile() })
                    DropdownMenuItem(text = { Text("Paste code") }, onClick = { loadMenu = false; onPasteCode() })
                }
            }
            IconButton(onClick = onAddSeries) { Icon(Icons.Default.Add, strings.addSeries, tint = YataGold) }
        }
        Box(Modifier.padding(start = 8.dp)) {
            // The button label is the sort prefix followed by the current option's label.
            TextButton(onClick = { sortMenu = true }) { Text(strings.sortLabel + sort.getLabel(strings), color = YataGold, fontSize = 12.sp) }
            DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                LibrarySort.entries.forEach { option ->
                    DropdownMenuItem(text = { Text(option.getLabel(strings)) }, onClick = {
                        sort = option
                        store.setLibrarySort(option.key)
                        sortMenu = false
                    })
                }
            }
        }
        // Shown only while a banner message is set.
        syncBanner?.let { SeriesActiveBanner(it)() }
        // An empty library renders the welcome column as the first lazy item and then one row per
        // recommended source, each row built by RecommendedSourceItem from its index.
        if (series.isEmpty()) {
            LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(strings.emptyLibraryTitle, color = YataTextPrimary, fontWeight = FontWeight.Bold)
                        Text(strings.emptyLibraryHint, color = YataTextSecondary, fontSize = 13.sp)
                        Button(onClick = onAddSeries, colors = ButtonDefaults.buttonColors(containerColor = YataCrimson)) { Text(strings.addSeriesFromUrl) }
                        OutlinedButton(onClick = onTrySample) { Text(strings.trySampleManga, color = YataGold) }
                        if (sources.isNotEmpty()) {
                            Text(strings.topRecommendedSources, color = YataGold, fontWeight = FontWeight.Bold)
                            Text(strings.tapToCopyUrl, color = YataTextSecondary, fontSize = 12.sp)
                        }
                    }
                }
                val sourceItem = RecommendedSourceItem(sources, clipboard, context)
                items(sources.size) { i -> with(sourceItem) { invoke(i) } }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by series id, so cards keep their identity when the sort order changes.
                items(sortedSeries(series, sort), key = { it.id }) { s -> SeriesCard(s) { onOpenSeries(s) } }
            }
        }
    }
}

/**
 * Counts the chapters not yet marked read, and the same count drives both the unread sort and the
 * card's unread figure.
 */
private fun unreadCount(series: MangaSeries) = series.episodes.count { !it.isRead }

/**
 * Kotlin's sortedBy and sortedByDescending are stable, so ties keep the order they arrived in, for
 * example two series with equal unread counts. Titles are compared in lower case, so "apple" and
 * "Banana" sort as apple then Banana, whereas plain code-point order would put "Banana" first
 * because 'B' comes before 'a'.
 */
internal fun sortedSeries(series: List<MangaSeries>, sort: LibrarySort): List<MangaSeries> = when (sort) {
    LibrarySort.LATEST_RELEASE -> series.sortedByDescending { it.latestReleaseAt }
    LibrarySort.RECENTLY_ADDED -> series.sortedByDescending { it.createdAt }
    LibrarySort.MOST_UNREAD -> series.sortedByDescending { unreadCount(it) }
    LibrarySort.TITLE_AZ -> series.sortedBy { it.title.lowercase() }
    LibrarySort.TITLE_ZA -> series.sortedByDescending { it.title.lowercase() }
}

/**
 * A tappable card with the title above one line of badge, chapter count and unread count joined by
 * bullets.
 */
@Composable
private fun SeriesCard(series: MangaSeries, onClick: () -> Unit) {
    val strings = LocalYataStrings.current
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = YataCardBg),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(series.title, color = YataTextPrimary, fontWeight = FontWeight.Bold)
            // For example, a manga with 40 chapters, 3 of them unread, reads as the manga badge
            // followed by the two counts formatted through their strings, separated by " • ".
            Text(
                listOf(
                    if (series.isNovel) strings.novelBadge else strings.mangaBadge,
                    String.format(strings.chaptersCountFormat, series.episodes.size),
                    String.format(strings.unreadCountFormat, unreadCount(series)),
                ).joinToString(" • "),
                color = YataTextSecondary, fontSize = 12.sp
            )
        }
    }
}
