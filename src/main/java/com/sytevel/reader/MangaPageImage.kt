/*
 * Decodes a page image file into a bitmap and draws it scaled to the full width.
 */
package com.sytevel.reader

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File

/** One downloaded page, full width; a file that cannot be decoded shows nothing. */
@Composable
internal fun MangaPageImage(file: File) {
    // Decoding is remembered per file, so recompositions reuse the bitmap, and a null decode
    // result returns early and draws nothing.
    val bitmap = remember(file) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() } ?: return
    Image(bitmap, contentDescription = file.name, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
}
