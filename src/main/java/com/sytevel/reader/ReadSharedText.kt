/*
 * Returns the text read from a shared content Uri through YataShare.
 */
package com.sytevel.reader

import android.content.Context
import android.net.Uri
import com.sytevel.reader.share.YataShare

internal suspend fun readSharedText(context: Context, uri: Uri): String {
    return YataShare.readUri(context, uri)
}
