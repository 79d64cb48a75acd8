package com.sytevel.reader

import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore

/**
 * Sends queued read changes, then loads the library from the server and keeps it as the offline
 * cache (the sample series stays in it once added). Returns the cached list with the read changes
 * that are still queued laid on top. Throws when the server cannot be reached.
 */
internal suspend fun fetchLibrary(store: OfflineMangaStore, apiClient: YataApiClient, token: String): List<MangaSeries> {
    store.flushPendingReads(apiClient, token)
    val raw = apiClient.getSeriesListRaw(token)
    val hadDemo = store.hasDemoSeries()
    store.saveSeriesCache(raw)
    if (hadDemo) store.injectDemoSeries()
    return store.loadSeriesCache(apiClient)
}
