/*
 * Builds the scrolling settings screen and ties each control to the store or to a callback.
 * Language, switch values and storage size are read from the store into remembered state once.
 * Each switch change then writes both the state and the store, while a language change goes to
 * onLanguageChanged. The manual check refreshes every series in turn, downloads what the store's
 * sync picks, then rereads the storage size and calls onLibraryChanged. Clearing storage runs only
 * from a confirm dialog.
 */
package com.sytevel.reader

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.AppLanguage
import com.sytevel.reader.i18n.LocalYataStrings
import com.sytevel.reader.worker.EpisodeSyncWorker
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Settings: language, membership, account, download rules, checking for new episodes, offline
 * storage, the app tour, log out and the installed version.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsScreen(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    series: List<MangaSeries>,
    onLanguageChanged: (String) -> Unit,
    onUpgradeClick: () -> Unit,
    onLibraryChanged: () -> Unit,
    onAppTour: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val strings = LocalYataStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from the store once. After that, chip selection follows this state rather than the
    // store.
    var language by remember { mutableStateOf(store.getAppLanguage()) }
    var wifiOnly by remember { mutableStateOf(store.getWifiOnlyDownload()) }
    var keepAllDefault by remember { mutableStateOf(store.getDefaultKeepAll()) }
    var checkStatus by remember { mutableStateOf<String?>(null) }
    var storageMb by remember { mutableStateOf(store.getTotalStorageMB()) }
    var confirmClear by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(strings.settingsTitle, color = YataTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Section(strings.appLanguage, strings.appLanguageHint)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Codes are compared ignoring case, so a stored code in different letter case still
            // selects its chip. AUTO shows the localized system-default label instead of its
            // display name.
            AppLanguage.entries.forEach { lang ->
                FilterChip(
                    selected = language.equals(lang.code, ignoreCase = true),
                    onClick = { language = lang.code; onLanguageChanged(lang.code) },
                    label = { Text(if (lang == AppLanguage.AUTO) strings.systemDefault else lang.displayName) },
                )
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = YataCardBg)) {
            MembershipCardContent(store, strings, context, onUpgradeClick)
        }

        Section(strings.accountAndCloudSync, strings.privacyNote)
        Text(String.format(strings.signedInAsFormat, store.getUserEmail()), color = YataTextPrimary, fontSize = 13.sp)

        Section(strings.downloadAndRetention, null)
        // Besides saving the value, the switch reschedules the twice-daily background check with
        // the new wifiOnly value.
        OptionSwitch(strings.downloadOnlyOnWifi, wifiOnly, strings.downloadOnlyOnWifiHint) {
            wifiOnly = it
            store.setWifiOnlyDownload(it)
            EpisodeSyncWorker.scheduleTwiceDailyCheck(context, wifiOnly = it)
        }
        OptionSwitch(strings.defaultKeepAll, keepAllDefault, strings.defaultKeepAllHint) {
            keepAllDefault = it
            store.setDefaultKeepAll(it)
        }
        Text(strings.backgroundAutoCheck, color = YataTextSecondary, fontSize = 11.sp)
        // The button is disabled while checkStatus equals the checking text, so a second check
        // cannot start beside the first.
        Button(
            onClick = {
                checkStatus = strings.checkingAllSeries
                scope.launch {
                    // Counts add up over all series. Two series with 3 and 2 new chapters, 4 of
                    // them downloaded, give found 5 and downloaded 4.
                    var found = 0
                    var downloaded = 0
                    try {
                        // Series are refreshed one after another. The first exception ends the
                        // loop and shows its cleaned message, while anything already downloaded
                        // stays on the device.
                        for (s in series) {
                            val result = apiClient.refreshSeries(token, s.id)
                            found += result.newEpisodesCount
                            // The downloads are synced against the refreshed series returned by
                            // the server, not the copy on screen, so the new chapters are
                            // included.
                            downloaded += store.syncSeriesDownloads(apiClient, token, result.series)
                        }
                        // The download count appears only when something new was found. A total of
                        // zero shows upToDate.
                        checkStatus = if (found > 0) String.format(strings.foundNewChaptersFormat, found, downloaded) else strings.upToDate
                    } catch (e: Exception) {
                        checkStatus = cleanError(e)
                    }
                    // This runs after success and after failure alike, so the size and the library
                    // reflect whatever was downloaded before an error.
                    storageMb = store.getTotalStorageMB()
                    onLibraryChanged()
                }
            },
            enabled = checkStatus != strings.checkingAllSeries,
            colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings.checkForNewEpisodesNow) }
        checkStatus?.let { Text(it, color = YataGold, fontSize = 12.sp) }

        Section(strings.offlineStorage, null)
        // Locale.US keeps the decimal mark a dot in every language, so 12.345 shows as 12.3 MB.
        Text("${strings.downloadedChaptersSize}: ${String.format(Locale.US, "%.1f MB", storageMb)}", color = YataTextPrimary, fontSize = 13.sp)
        OutlinedButton(
            onClick = { confirmClear = true },
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, YataCrimson.copy(alpha = 0.6f)),
        ) { with(ClearAllOfflineStorageButtonContent(strings)) { invoke() } }

        Section(strings.about, null)
        OutlinedButton(onClick = onAppTour, modifier = Modifier.fillMaxWidth()) { Text(strings.appTour, color = YataGold) }
        Text(strings.accountActions, color = YataGold, fontWeight = FontWeight.Bold)
        OutlinedButton(
            onClick = onLoggedOut,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Color(0xFFFF8A8A).copy(alpha = 0.6f)),
        ) { with(LogOutButtonContent(strings)) { invoke() } }
        Text("${strings.installedVersion}: ${appVersionLabel(context)}", color = YataTextSecondary, fontSize = 12.sp)
    }

    // After the clear, the size is reread from the store, the dialog closes and onLibraryChanged
    // lets the caller reload.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(strings.clearOfflineStorageTitle) },
            text = { Text(strings.clearOfflineStorageMessage) },
            confirmButton = {
                Button(onClick = {
                    store.clearAllDownloads()
                    storageMb = store.getTotalStorageMB()
                    confirmClear = false
                    onLibraryChanged()
                }, colors = ButtonDefaults.buttonColors(containerColor = YataCrimson)) { with(ClearStorageButtonText(strings)) { invoke() } }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(strings.cancel) } },
        )
    }
}

/**
 * A gold section heading with an optional hint below it. A null hint draws nothing.
 */
@Composable
private fun Section(title: String, hint: String?) {
    Text(title, color = YataGold, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
    hint?.let { Text(it, color = YataTextSecondary, fontSize = 12.sp) }
}
