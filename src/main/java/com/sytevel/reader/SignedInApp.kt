/*
 * Runs the whole signed-in app from remembered Compose state and picks one screen per composition.
 * The upgrade screen wins over the reader, the reader over a series' detail, and the detail over
 * the three-tab scaffold. The library first shows the store's cache. Once per token, the user tier
 * is fetched and `reload()` replaces the cache with the server's list; if that fails, it falls
 * back to the cache and shows an error banner. Every user-started download goes through
 * `guardDownload`. Dialogs are drawn after the screen, so they cover whichever screen is showing.
 */
package com.sytevel.reader

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import com.sytevel.reader.share.SharedManga
import com.sytevel.reader.share.YataShare
import kotlinx.coroutines.launch

/**
 * The signed-in app: the library, settings and support tabs, a series' detail, the reader, the
 * upgrade screen, and the download-limit dialog that every user-started download passes.
 */
@Composable
internal fun SignedInApp(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    incomingYataUri: Uri?,
    onIncomingUriConsumed: () -> Unit,
    onLanguageChanged: (String) -> Unit,
    onAppTour: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val strings = LocalYataStrings.current
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current as Activity
    // Seeded from the store's cache so the library shows before any network call. It is a
    // `MutableState` so the reader screen and the new-series sync can replace the list themselves.
    val seriesList = remember { mutableStateOf(store.loadSeriesCache(apiClient)) }
    // One banner shared by the library, the detail screen and the reader; null hides it.
    val syncBanner = remember { mutableStateOf<String?>(null) }
    // A non-null pair opens the reader with both the series and the episode. The reader gets the
    // state itself, so it can move to another episode or close itself.
    val readingEpisode = remember { mutableStateOf<Pair<MangaSeries, EpisodeItem>?>(null) }
    // 0 is the library, 1 is settings, and any other value is support (see `when (tab)` below).
    var tab by remember { mutableIntStateOf(0) }
    // Only the id is kept, so the detail screen always gets the latest copy from `seriesList`
    // after a reload. If a reload drops the series, `openSeries` turns null and the tabs come
    // back.
    var openSeriesId by remember { mutableStateOf<String?>(null) }
    var addingSeries by remember { mutableStateOf(false) }
    var upgrading by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    var pasting by remember { mutableStateOf(false) }
    // Non-null opens `ImportListDialog`, whether the list came from a file, a link or a pasted
    // code.
    var importList by remember { mutableStateOf<List<SharedManga>?>(null) }
    // A download stopped by the free limit waits here until a watched video lets it go on.
    var limitedDownload by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Remembers the last message `reload` put in the banner, so a later success clears only that
    // message.
    var reloadError by remember { mutableStateOf<String?>(null) }
    suspend fun reload() {
        try {
            seriesList.value = fetchLibrary(store, apiClient, token)
            // Example: an offline reload sets the banner to message X. A later successful reload
            // clears it while X is still shown. If a share-parse error replaced X in the meantime,
            // that error stays.
            if (syncBanner.value == reloadError) syncBanner.value = null
        } catch (e: Exception) {
            // Offline: the cached library (with queued read changes) stays, and the banner says why.
            seriesList.value = store.loadSeriesCache(apiClient)
            reloadError = cleanError(e)
            syncBanner.value = reloadError
        }
    }
    // Keyed on the token, so it runs once per session and again if the token changes. A failed
    // tier call is swallowed by `runCatching`, so the stored tier stays and the library still
    // reloads.
    LaunchedEffect(token) {
        runCatching { apiClient.getUserTier(token) }.onSuccess {
            store.updateTierInfo(it.tier, it.isPro, it.hasAds, it.expiresAt, it.daysRemaining)
            store.updatePricingPlans(it.monthlyPlan, it.annualPlan)
        }
        reload()
    }
    // A shared list, from a file or link opened with the app or one picked here.
    val openList: (Uri) -> Unit = { uri ->
        scope.launch {
            try {
                importList = YataShare.parse(readSharedText(activity, uri))
            } catch (e: Exception) {
                syncBanner.value = if (e is IllegalArgumentException) e.message else cleanError(e)
            }
        }
    }
    // Keyed on the URI, so each new incoming link is opened once. `onIncomingUriConsumed` runs
    // right after `openList` launches, before parsing has finished.
    LaunchedEffect(incomingYataUri) {
        incomingYataUri?.let {
            openList(it)
            onIncomingUriConsumed()
        }
    }
    // A cancelled picker returns null, which is ignored.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(openList) }
    // Runs the download now if the store allows more episodes; otherwise parks the lambda in
    // `limitedDownload`, which opens the limit dialog.
    val guardDownload: (() -> Unit) -> Unit = { download ->
        if (store.canDownloadMoreEpisodes()) download() else limitedDownload = download
    }

    val reading = readingEpisode.value
    val openSeries = seriesList.value.firstOrNull { it.id == openSeriesId }
    when {
        upgrading -> {
            // Each layer has its own `BackHandler`, so system back closes that layer instead of
            // leaving the activity.
            BackHandler { upgrading = false }
            UpgradeScreen(store) { upgrading = false }
        }
        reading != null -> {
            BackHandler { readingEpisode.value = null }
            ReaderScreen(store, apiClient, token, reading.first, reading.second, seriesList, syncBanner, readingEpisode, guardDownload)
        }
        openSeries != null -> {
            BackHandler { openSeriesId = null }
            SeriesDetailScreen(
                store, apiClient, token, openSeries, syncBanner, guardDownload,
                onBack = { openSeriesId = null },
                onOpenEpisode = { readingEpisode.value = openSeries to it },
                onSeriesUpdated = { scope.launch { reload() } },
                onSeriesDeleted = { openSeriesId = null; scope.launch { reload() } },
                onReadChanged = { seriesList.value = store.applyPendingReads(seriesList.value); scope.launch { reload() } },
            )
        }
        else -> Scaffold(
            containerColor = YataDarkBg,
            bottomBar = {
                NavigationBar(containerColor = YataCardBg) {
                    // The list order gives each tab's index, and it must match the `when (tab)`
                    // branches below.
                    listOf(
                        Icons.Default.LibraryBooks to strings.tabLibrary,
                        Icons.Default.Settings to strings.tabSettings,
                        Icons.Default.SupportAgent to strings.tabSupport,
                    )
                        .forEachIndexed { i, (icon, label) ->
                            NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = { Icon(icon, null) }, label = { Text(label) })
                        }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                when (tab) {
                    // Trying the sample only reloads the store's cache; it does not call the
                    // server.
                    0 -> LibraryScreen(
                        store, apiClient, seriesList.value, syncBanner.value,
                        onOpenSeries = { openSeriesId = it.id },
                        onAddSeries = { addingSeries = true },
                        onTrySample = {
                            store.injectDemoSeries()
                            seriesList.value = store.loadSeriesCache(apiClient)
                        },
                        onShare = { sharing = true },
                        onOpenFile = { pickFile.launch(arrayOf("*/*")) },
                        onPasteCode = { pasting = true },
                    )
                    1 -> SettingsScreen(
                        store, apiClient, token, seriesList.value, onLanguageChanged,
                        onUpgradeClick = { upgrading = true },
                        onLibraryChanged = { scope.launch { reload() } },
                        onAppTour = onAppTour,
                        onLoggedOut = onLoggedOut,
                    )
                    else -> SupportScreen(apiClient, token)
                }
            }
        }
    }

    if (addingSeries) {
        // The dialog closes before the sync starts; `syncNewSeries` gets the list and banner
        // states to update them itself.
        AddSeriesDialog(store, apiClient, token, onDismiss = { addingSeries = false }, onAdded = { added ->
            addingSeries = false
            scope.launch { syncNewSeries(added, store, apiClient, token, seriesList, syncBanner) }
        })
    }
    if (sharing) ShareListDialog(seriesList.value) { sharing = false }
    // A parsed paste fills `importList`, which swaps the paste dialog for the import dialog.
    if (pasting) PasteCodeDialog(onParsed = { importList = it; pasting = false }, onDismiss = { pasting = false })
    importList?.let { list ->
        ImportListDialog(list, seriesList.value, store, apiClient, token,
            onImported = { importList = null; scope.launch { reload() } },
            onDismiss = { importList = null })
    }
    // Dismissing drops the parked download. A reward clears the dialog first and then runs the
    // download once.
    limitedDownload?.let { download ->
        DownloadLimitDialog(store, activity, onDismiss = { limitedDownload = null }, onRewardEarned = {
            limitedDownload = null
            download()
        })
    }
}

