/*
 * Picks the next-chapter button's label from the chapter's saved reading position.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.EpisodeItem
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings

/** Label of the next-chapter button: "Resume Reading" once a page was kept, else "Read Now". */
@Composable
internal fun RowScope.NextUpButtonContent(store: OfflineMangaStore, nextToRead: EpisodeItem, strings: YataStrings) {
    // A saved item index above zero counts as started, so a chapter whose saved index is still 0
    // reads as new even if it was scrolled within its first item.
    Text(
        if (store.getEpisodeLastPage(nextToRead.id) > 0) strings.resumeReading else strings.readNow,
        color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold
    )
}
