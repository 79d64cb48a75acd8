/*
 * Draws one recommended source as a row: its name, and its domain with tag, on the left, then two
 * icon buttons. The copy button puts the source URL on the clipboard and confirms it with a short
 * toast built from copiedFormat. The open button hands the same URL to whatever app handles
 * ACTION_VIEW.
 */
package com.sytevel.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.RecommendedSource
import com.sytevel.reader.i18n.LocalYataStrings

/** A recommended source: its name, domain and tag, a copy-link button and an open-website button. */
@Composable
internal fun RecommendedSourceCardContent(source: RecommendedSource, clipboard: ClipboardManager, context: Context) {
    val strings = LocalYataStrings.current
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all the width the two buttons leave free.
        Column(Modifier.weight(1f)) {
            Text(source.name, color = YataTextPrimary, fontWeight = FontWeight.Bold)
            // Domain and tag share one small secondary line, joined by a bullet.
            Text("${source.domain} • ${source.tag}", color = YataTextSecondary, fontSize = 11.sp)
        }
        IconButton(onClick = {
            clipboard.setText(AnnotatedString(source.url))
            Toast.makeText(context, String.format(strings.copiedFormat, source.url), Toast.LENGTH_SHORT).show()
        }, content = CopyLinkButtonContent.icon)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity,
        // such as an application context.
        IconButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, content = OpenWebsiteButtonContent.icon)
    }
}
