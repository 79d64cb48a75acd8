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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings

/** The library: the series in the chosen sort (kept in the store), under the sync banner. */
@Composable
internal fun LibraryScreen(store: OfflineMangaStore, series: List<MangaSeries>, syncBanner: String?) {
    val strings = LocalYataStrings.current
    var sort by remember { mutableStateOf(LibrarySort.fromKey(store.getLibrarySort())) }
    var sortMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 8.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(strings.tabLibrary, color = YataTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (store.getWifiOnlyDownload()) strings.offlineLibraryWifiOnly else strings.offlineLibraryAllNetworks,
                    color = YataTextSecondary, fontSize = 12.sp
                )
            }
            Box {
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
        }
        syncBanner?.let { SeriesActiveBanner(it)() }
        if (series.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(strings.emptyLibraryTitle, color = YataTextPrimary, fontWeight = FontWeight.Bold)
                Text(strings.emptyLibraryHint, color = YataTextSecondary, fontSize = 13.sp)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(sortedSeries(series, sort), key = { it.id }) { s -> SeriesCard(s) }
            }
        }
    }
}

private fun unreadCount(series: MangaSeries) = series.episodes.count { !it.isRead }

internal fun sortedSeries(series: List<MangaSeries>, sort: LibrarySort): List<MangaSeries> = when (sort) {
    LibrarySort.LATEST_RELEASE -> series.sortedByDescending { it.latestReleaseAt }
    LibrarySort.RECENTLY_ADDED -> series.sortedByDescending { it.createdAt }
    LibrarySort.MOST_UNREAD -> series.sortedByDescending { unreadCount(it) }
    LibrarySort.TITLE_AZ -> series.sortedBy { it.title.lowercase() }
    LibrarySort.TITLE_ZA -> series.sortedByDescending { it.title.lowercase() }
}

@Composable
private fun SeriesCard(series: MangaSeries) {
    val strings = LocalYataStrings.current
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = YataCardBg),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(series.title, color = YataTextPrimary, fontWeight = FontWeight.Bold)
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
