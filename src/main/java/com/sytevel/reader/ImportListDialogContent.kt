/*
 * Renders the body of a dialog for picking series from a shared list and importing them. The
 * caller owns the selection: the select-all button and each row's toggleSelection write url
 * strings into selected, while the counts and the import button read the separately passed chosen
 * list. While isImporting is true every control is disabled, so the selection cannot change
 * mid-import.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.share.SharedManga

@Composable
internal fun ColumnScope.ImportListDialogContent(
    mangas: List<SharedManga>,
    selectable: List<SharedManga>,
    existingKeys: Set<String>,
    selected: MutableState<Set<String>>,
    isImporting: Boolean,
    chosen: List<SharedManga>,
    onImport: (List<SharedManga>) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Load shared list", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // The already-in-library figure is mangas minus selectable, not a count over existingKeys;
        // for example, 10 series with 7 selectable shows 3.
        Text(
            "${mangas.size} series in this list • ${mangas.size - selectable.size}" +
                " already in your library. Selected series are merged into your library.",
            color = YataTextSecondary,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${chosen.size} selected", color = YataGold, fontSize = 12.sp)
            // Toggles by comparing sizes: when every selectable series is chosen it clears the
            // set, otherwise it replaces the set with all selectable urls.
            TextButton(
                onClick = {
                    selected.value =
                        if (chosen.size == selectable.size) emptySet() else selectable.map { it.url }.toSet()
                },
                enabled = !isImporting && selectable.isNotEmpty(),
            ) {
                // The isNotEmpty guard stops an empty selectable list, where 0 equals 0, from
                // reading Clear all.
                Text(
                    if (selectable.isNotEmpty() && chosen.size == selectable.size) "Clear all" else "Select all",
                )
            }
        }

        // Capping the height at 300dp makes a long list scroll inside the dialog instead of
        // pushing the buttons out of view.
        LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
            // Urls are the item keys, so they must be distinct within mangas.
            items(mangas, key = { it.url }) { manga ->
                val duplicate = isDuplicate(existingKeys, manga)
                SelectableRow(
                    title = manga.title,
                    subtitle = if (duplicate) "Already in your library" else manga.url,
                    checked = !duplicate && selected.value.contains(manga.url),
                    enabled = !duplicate && !isImporting,
                    onClick = { toggleSelection(manga, selected) },
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { onImport(chosen) },
            modifier = Modifier.fillMaxWidth(),
            enabled = chosen.isNotEmpty() && !isImporting,
            colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
        ) {
            Text(if (isImporting) "Importing…" else "Import ${chosen.size} series")
        }

        // Dismissal is blocked while isImporting is true.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            enabled = !isImporting,
        ) {
            Text("Close")
        }
    }
}
