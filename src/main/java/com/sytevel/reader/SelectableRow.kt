/*
 * Draws a one-line checkbox row with a title and subtitle. The row holds no state of its own: the
 * caller passes checked and decides in onClick what changes.
 */
package com.sytevel.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A checkbox row with a title and a one-line subtitle; the row and the box both call onClick. */
@Composable
internal fun SelectableRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box ignores the value it is handed and just calls onClick. A tap on the box and a
        // tap on the row therefore do the same thing.
        Checkbox(checked = checked, onCheckedChange = { onClick() }, enabled = enabled)
        Column(Modifier.weight(1f)) {
            // A disabled row shows its title in the secondary colour, next to the dimmed checkbox.
            Text(title, color = if (enabled) YataTextPrimary else YataTextSecondary, maxLines = 1)
            Text(subtitle, color = YataTextSecondary, fontSize = 11.sp, maxLines = 1)
        }
    }
}
