/*
 * Builds the inside of a button row: a delete icon, an 8 dp gap and the localized label. The icon
 * and the label are both tinted YataCrimson so they match.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sytevel.reader.i18n.YataStrings

// Content of the Settings "clear all offline storage" outlined button: crimson icon and label.
internal class ClearAllOfflineStorageButtonContent(private val strings: YataStrings) {
    /**
     * This is a RowScope extension operator, so it can only be called inside a Row-scoped lambda
     * such as a button's content slot. Its children are laid out left to right in call order.
     */
    @Composable
    operator fun RowScope.invoke() {
        // A null content description marks the icon as decorative, so the text label alone carries
        // the meaning.
        Icon(Icons.Default.DeleteOutline, null, Modifier.size(18.dp), YataCrimson)
        Spacer(Modifier.width(8.dp))
        Text(strings.clearAllOfflineStorage, color = YataCrimson, fontWeight = FontWeight.SemiBold)
    }
}
