/*
 * Builds a log-out row inside a button: an 18 dp icon, an 8 dp gap and the localized label.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sytevel.reader.i18n.YataStrings

// Content of the Settings log-out outlined button: light red icon and label.
internal class LogOutButtonContent(private val strings: YataStrings) {
    /**
     * Needs a RowScope receiver, so it runs only inside a Row-like content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The same ARGB literal tints both the icon and the text, so changing only one would give
        // them different colours.
        Icon(Icons.Default.Logout, null, Modifier.size(18.dp), Color(0xFFFF8A8A))
        Spacer(Modifier.width(8.dp))
        // The label comes from the injected YataStrings, so its language follows whichever
        // instance the caller passes.
        Text(strings.logOutBtn, color = Color(0xFFFF8A8A), fontWeight = FontWeight.SemiBold)
    }
}
