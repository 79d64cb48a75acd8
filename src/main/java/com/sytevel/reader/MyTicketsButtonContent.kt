/*
 * Builds a compact ticket row inside a button: a 16 dp icon, a 6 dp gap and the localized label at
 * 13 sp.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytevel.reader.i18n.YataStrings

// Content of the Settings "My tickets" outlined button: ticket icon and label.
internal class MyTicketsButtonContent(private val strings: YataStrings) {
    /**
     * As a RowScope extension operator it can only be invoked where a Row scope is the receiver.
     */
    @Composable
    operator fun RowScope.invoke() {
        // No tint is passed, so the icon takes LocalContentColor from the surrounding composition.
        Icon(Icons.Default.ConfirmationNumber, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // No colour is set either, so the text follows the same content colour as the icon.
        Text(strings.myTicketsBtn, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
