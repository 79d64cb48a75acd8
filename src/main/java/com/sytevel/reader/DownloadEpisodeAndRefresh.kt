/*
 * Downloads one episode of a series while syncBanner names it, then bumps refreshTrigger so
 * observers reload. On failure the banner shows the cleaned error instead.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore

internal suspend fun downloadEpisodeAndRefresh(
    target: Pair<MangaSeries, EpisodeItem>,
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    syncBanner: MutableState<String?>,
    refreshTrigger: MutableIntState
) {
    try {
        syncBanner.value = "Downloading ${target.second.chapterTitle}..."
        store.downloadEpisode(apiClient, token, target.first.id, target.second, true)
        syncBanner.value = null
        // This is reached only after a successful download, so a failed download never triggers a
        // refresh.
        refreshTrigger.intValue = refreshTrigger.intValue + 1
    } catch (e: Exception) {
        syncBanner.value = cleanError(e)
    }
}
