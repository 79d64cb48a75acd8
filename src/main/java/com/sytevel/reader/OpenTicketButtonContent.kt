/*
 * Builds a mail-icon row inside a button: a 16 dp icon, a 6 dp gap and the localized label at 13
 * sp.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytevel.reader.i18n.YataStrings

// Content of the Settings "Open ticket" button: mail icon and label.
internal class OpenTicketButtonContent(private val strings: YataStrings) {
    /**
     * Like the other button contents, it needs a RowScope receiver.
     */
    @Composable
    operator fun RowScope.invoke() {
        // With no tint and a null description, the icon is decorative and takes the content
        // colour.
        Icon(Icons.Default.Email, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // The label's sizes match MyTicketsButtonContent: a 13 sp label with a 16 dp icon.
        Text(strings.openTicketBtn, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
