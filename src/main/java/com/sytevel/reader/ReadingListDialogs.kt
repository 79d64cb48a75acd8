/*
 * Three dialogs move a reading list between users. ShareListDialog turns the ticked library series
 * into SharedManga entries and hands them to YataShare, either as a file or as text.
 * PasteCodeDialog turns pasted text into such a list through YataShare.parse. ImportListDialog
 * lets the user tick entries of a list and adds each ticked one to the account. Both list dialogs
 * keep the ticks as a remembered set of keys and pass it, with the chosen list rebuilt from it on
 * each recomposition, to a content composable that does the drawing.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import com.sytevel.reader.share.SharedManga
import com.sytevel.reader.share.YataShare
import com.sytevel.reader.util.YataUrl
import kotlinx.coroutines.launch

/** "Share my reading list": pick series, then hand them on as a .yata file or as a text code. */
@Composable
internal fun ShareListDialog(series: List<MangaSeries>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Every series starts ticked. Ids are stored, and chosen below is rebuilt by filtering series
    // on them.
    val selected = remember { mutableStateOf(series.map { it.id }.toSet()) }
    // A shared entry is built only from the title, source URL and cover URL of each series.
    val shared = { list: List<MangaSeries> -> list.map { SharedManga(it.title, it.sourceUrl, it.coverUrl) } }
    Dialog(onDismissRequest = onDismiss) {
        Card(colors = CardDefaults.cardColors(containerColor = YataCardBg)) {
            // Both share actions pass on the list the content hands them, then close the dialog.
            ShareListDialogContent(
                series = series,
                chosen = series.filter { it.id in selected.value },
                selected = selected,
                onShareFile = { YataShare.shareFile(context, shared(it)); onDismiss() },
                onShareText = { YataShare.shareText(context, shared(it)); onDismiss() },
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * A shared list to load: series already in the library are marked and cannot be chosen; the chosen
 * ones are added to the account, then the library reloads.
 */
@Composable
internal fun ImportListDialog(
    mangas: List<SharedManga>,
    library: List<MangaSeries>,
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    onImported: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Library URLs go through YataUrl.key before isDuplicate matches them with the imported
    // entries. The set is rebuilt only when the library list itself changes.
    val existingKeys = remember(library) { library.map { YataUrl.key(it.sourceUrl) }.toSet() }
    val selectable = mangas.filterNot { isDuplicate(existingKeys, it) }
    // This set is keyed on mangas, so a new shared list resets the ticks to every selectable
    // entry: if isDuplicate marks 2 of 5 entries, 3 start ticked. Entries are tracked by url.
    val selected = remember(mangas) { mutableStateOf(selectable.map { it.url }.toSet()) }
    var isImporting by remember { mutableStateOf(false) }
    // While an import runs, back or an outside tap does not close the dialog. Closing it would
    // take the remembered scope out of composition and cancel the loop partway.
    Dialog(onDismissRequest = { if (!isImporting) onDismiss() }) {
        Card(colors = CardDefaults.cardColors(containerColor = YataCardBg)) {
            ImportListDialogContent(
                mangas = mangas,
                selectable = selectable,
                existingKeys = existingKeys,
                selected = selected,
                isImporting = isImporting,
                chosen = selectable.filter { it.url in selected.value },
                onImport = { chosen ->
                    isImporting = true
                    scope.launch {
                        // A series the server refuses (e.g. a page it cannot read) is skipped.
                        for (m in chosen) {
                            // Series are added one at a time in the chosen order. Each takes the
                            // default keep-all setting, read from the store at the moment of its
                            // call.
                            runCatching { apiClient.addSeries(token, m.url, 1.0, store.getDefaultKeepAll(), false) }
                        }
                        // The flag is cleared and onImported runs only after every add has been
                        // tried, failed ones included, so the reload sees every series the server
                        // accepted.
                        isImporting = false
                        onImported()
                    }
                },
                onDismiss = onDismiss,
            )
        }
    }
}

/** Paste a list's text code (or its JSON); what YataShare.parse reads is handed on. */
@Composable
internal fun PasteCodeDialog(onParsed: (List<SharedManga>) -> Unit, onDismiss: () -> Unit) {
    val strings = LocalYataStrings.current
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Paste code") },
        text = {
            Column {
                // Editing the text clears the previous error, so an old message never sits under a
                // changed code.
                OutlinedTextField(code, { code = it; error = null }, Modifier.fillMaxWidth(), label = { Text("YATA1:…") }, maxLines = 4)
                error?.let { Text(it, color = YataCrimson, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
        confirmButton = {
            Button(onClick = {
                try {
                    // parse reports a bad code with IllegalArgumentException, whose message then
                    // shows under the field while the dialog stays open. On success the list goes
                    // to onParsed, and the dialog does not close itself.
                    onParsed(YataShare.parse(code))
                } catch (e: IllegalArgumentException) {
                    error = e.message
                }
            }, enabled = code.isNotBlank()) { Text("Load") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    )
}
