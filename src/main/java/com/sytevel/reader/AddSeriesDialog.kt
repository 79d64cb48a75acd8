/*
 * Runs a two-stage add flow inside one dialog: a URL field whose button fetches a preview, then,
 * once a preview is held, a start-chapter field, two switches and a button that adds the series.
 * Both network calls go through the local run helper, which owns the busy flag, the error text and
 * the chapter-link suggestion. Any edit to the URL drops the preview, so the dialog returns to the
 * first stage. Success is reported only through onAdded, and the dialog closes only through
 * onDismiss.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.sytevel.reader.api.ChapterUrlException
import com.sytevel.reader.api.MangaSeries
import com.sytevel.reader.api.SeriesPreview
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import com.sytevel.reader.util.YataUrl
import kotlinx.coroutines.launch

/**
 * Add a series from its URL: preview it, pick the start chapter and the two options, then add it.
 * A chapter link is caught before sending (YataUrl) or by the server, and the series link offered.
 */
@Composable
internal fun AddSeriesDialog(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    onAdded: (MangaSeries) -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = LocalYataStrings.current
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<SeriesPreview?>(null) }
    var startChapter by remember { mutableStateOf("") }
    // The keep-all switch starts from the store's default, while download-all always starts off.
    var keepAll by remember { mutableStateOf(store.getDefaultKeepAll()) }
    var downloadAll by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null while a chapter link has been detected, and then it holds the series link offered
    // in its place.
    var suggestedUrl by remember { mutableStateOf<String?>(null) }

    // Clears the old error and sets busy before launching, so the buttons disable at once, and
    // busy is cleared in finally however the block ends. A ChapterUrlException is checked before
    // the general case, so it becomes a suggestion rather than error text. When its suggestedUrl
    // is blank, the local YataUrl check on the current URL is used instead, which can still leave
    // the suggestion null.
    fun run(block: suspend () -> Unit) {
        error = null
        busy = true
        scope.launch {
            try {
                block()
            } catch (e: ChapterUrlException) {
                suggestedUrl = e.suggestedUrl.ifBlank { YataUrl.seriesUrlIfChapter(url) }
            } catch (e: Exception) {
                error = cleanError(e)
            } finally {
                busy = false
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(colors = CardDefaults.cardColors(containerColor = YataCardBg)) {
            Column(
                Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(strings.addMangaSeries, color = YataTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Resetting the preview, suggestion and error on each keystroke keeps a preview
                // from being added under a URL it was not fetched for.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it; preview = null; suggestedUrl = null; error = null },
                    label = { Text(strings.seriesPageUrl) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(strings.seriesPageUrlHint, color = YataTextSecondary, fontSize = 11.sp)
                // Choosing the offered link writes it straight into url and hides the warning, and
                // the user still has to press the add button to fetch the preview.
                suggestedUrl?.let { seriesUrl ->
                    Text(strings.chapterLinkWarning, color = YataGold, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(strings.chapterLinkExplanation, color = YataTextSecondary, fontSize = 12.sp)
                    Text(seriesUrl, color = YataTextPrimary, fontSize = 12.sp)
                    OutlinedButton(onClick = { url = seriesUrl; suggestedUrl = null }) { Text(strings.useSeriesPageLink) }
                }
                error?.let { Text(it, color = YataCrimson, fontSize = 12.sp) }
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.padding(4.dp), color = YataGold)
                        Text(strings.analyzingSeries, color = YataTextSecondary)
                    }
                }
                // Copied to a local val because a delegated state property cannot be smart-cast to
                // non-null.
                val shown = preview
                if (shown == null) {
                    // Checked locally first, so a recognised chapter link shows the suggestion
                    // without a network call. Otherwise the preview is fetched with a scheme added
                    // to the URL, and the start chapter is prefilled from the preview's first
                    // chapter.
                    Button(
                        onClick = {
                            val chapterOf = YataUrl.seriesUrlIfChapter(url)
                            if (chapterOf != null) suggestedUrl = chapterOf
                            else run {
                                val p = apiClient.previewSeries(token, YataUrl.withScheme(url))
                                preview = p
                                startChapter = store.formatCh(p.firstChapter)
                            }
                        },
                        enabled = !busy && url.isNotBlank() && YataUrl.isPlausibleUrl(url),
                        colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(strings.addSeries) }
                } else {
                    Text(shown.title, color = YataTextPrimary, fontWeight = FontWeight.Bold)
                    // Built as the type badge, a bullet, then the total chapter count formatted
                    // through chaptersCountFormat.
                    Text(
                        (if (shown.isNovel) strings.novelBadge else strings.mangaBadge) + " • " +
                            String.format(strings.chaptersCountFormat, shown.totalChapters),
                        color = YataTextSecondary, fontSize = 12.sp
                    )
                    OutlinedTextField(
                        value = startChapter,
                        onValueChange = { startChapter = it },
                        label = { Text(strings.startDownloadingFromChapter) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OptionSwitch(strings.keepAllDownloadedOffline, keepAll) { keepAll = it }
                    OptionSwitch(strings.downloadAllAvailableNow, downloadAll) { downloadAll = it }
                    // The typed start chapter is parsed as a Double: "12.5" sends 12.5, while
                    // blank or non-numeric text such as "abc" falls back to the preview's first
                    // chapter. onAdded runs only after addSeries returns, and a failure stays in
                    // the dialog as error text.
                    Button(
                        onClick = {
                            run {
                                val added = apiClient.addSeries(
                                    token, shown.sourceUrl, startChapter.toDoubleOrNull() ?: shown.firstChapter,
                                    keepAll, downloadAll, shown.contentType,
                                )
                                onAdded(added)
                            }
                        },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
                        modifier = Modifier.fillMaxWidth(),
                        content = AddAndSyncButtonContent.label,
                    )
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text(strings.cancel) }
            }
        }
    }
}

/** A labelled switch row. */
@Composable
internal fun OptionSwitch(label: String, checked: Boolean, hint: String? = null, onChange: (Boolean) -> Unit) {
    // The weighted text column takes the free width and pushes the switch to the right edge, and
    // the hint line appears only when one is given.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = YataTextPrimary, fontSize = 13.sp)
            hint?.let { Text(it, color = YataTextSecondary, fontSize = 11.sp) }
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
