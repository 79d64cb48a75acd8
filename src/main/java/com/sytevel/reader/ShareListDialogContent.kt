/*
 * Renders the body of a reading-list share dialog around a selection that the caller owns. The
 * caller passes the full series list, a separate chosen list, and a mutable set of selected ids.
 * Row taps and the select-all button only rewrite that id set. The counter, the toggle decision
 * and both share buttons read chosen as given, so they reflect whatever list the caller builds
 * from the set. Both share actions hand the current chosen list to their callbacks, and cancelling
 * is left to onDismiss.
 */
package com.sytevel.reader

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytevel.reader.api.MangaSeries

/** Content of the "Share my reading list" dialog: select-all, the series rows, and the
 * share actions. */
@Composable
internal fun ColumnScope.ShareListDialogContent(
    series: List<MangaSeries>,
    chosen: List<MangaSeries>,
    selected: MutableState<Set<String>>,
    onShareFile: (List<MangaSeries>) -> Unit,
    onShareText: (List<MangaSeries>) -> Unit,
    onDismiss: () -> Unit
) {
    Column(Modifier.padding(20.dp)) {
        Text("Share my reading list", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "Share everything or pick a few. Only titles and links are shared — never your account or progress.",
            color = YataTextSecondary, fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both numbers come from the two caller-supplied lists; nothing here counts the
            // selected set.
            Text("${chosen.size} of ${series.size} selected", color = YataGold, fontSize = 12.sp)
            // The toggle decides by comparing counts. With 5 series and 5 chosen, a tap clears the
            // set; with 3 of 5 chosen, it fills the set with all 5 ids. An empty series list gives
            // 0 == 0, so a tap just clears the set.
            TextButton(onClick = {
                selected.value = if (chosen.size == series.size) emptySet()
                else series.map { it.id }.toSet()
            }) { with(SelectAllTextContent(chosen, series)) { invoke() } }
        }
        // The list's height is capped at 300dp.
        LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
            // Items are keyed by series id, so ids must be unique within series, since Compose
            // rejects duplicate lazy-list keys.
            items(series.size, key = { series[it].id }) { i ->
                shareSeriesRow(series, i, selected)
            }
        }
        Spacer(Modifier.height(12.dp))
        // This button is disabled while chosen is empty, so onShareFile is never called with an
        // empty list from here.
        Button(
            onClick = { onShareFile(chosen) },
            modifier = Modifier.fillMaxWidth(),
            enabled = chosen.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = YataCrimson)
        ) { shareFileButtonLabel() }
        Spacer(Modifier.height(6.dp))
        // The same empty-selection guard applies to the text share.
        OutlinedButton(
            onClick = { onShareText(chosen) },
            modifier = Modifier.fillMaxWidth(),
            enabled = chosen.isNotEmpty()
        ) { shareTextButtonLabel() }
        Text(
            "Some apps (like Instagram) can't send files, so use the text code there.",
            color = YataTextSecondary, fontSize = 11.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            shareCancelLabel()
        }
    }
}

/** One tappable series row (checkbox + title + group tag) inside the share sheet's list. */
@Composable
private fun shareSeriesRow(
    series: List<MangaSeries>,
    index: Int,
    selected: MutableState<Set<String>>
) {
    val s = series[index]
    // The value of on is captured at composition, and both tap handlers below use that snapshot to
    // choose between adding and removing the id.
    val on = s.id in selected.value
    Row(
        Modifier.fillMaxWidth()
            .clickable {
                // The handler assigns a new Set rather than mutating the old one, which is what
                // makes the MutableState register a change and recompose the rows and counter.
                selected.value = if (on) selected.value - s.id else selected.value + s.id
            }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange ignores its Boolean argument and toggles exactly like the row click, so
        // tapping the box or the row behaves the same.
        Checkbox(
            checked = on,
            onCheckedChange = {
                selected.value = if (on) selected.value - s.id else selected.value + s.id
            }
        )
        // The title is limited to one line and takes the remaining width, leaving room for the
        // group tag.
        Text(
            s.title,
            modifier = Modifier.weight(1f).padding(end = 6.dp),
            color = if (on) YataTextPrimary else YataTextSecondary,
            maxLines = 1
        )
        // The group tag appears only when group contains non-whitespace text.
        if (s.group.isNotBlank()) {
            Card(colors = CardDefaults.cardColors(containerColor = YataGold.copy(alpha = 0.2f))) {
                Text(
                    s.group,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = YataGoldBright, fontSize = 10.sp, maxLines = 1
                )
            }
        }
    }
}
