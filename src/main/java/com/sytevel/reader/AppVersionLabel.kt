package com.sytevel.reader

import android.content.Context

/** The installed version as "v1.0.0", from the manifest's versionName. */
internal fun appVersionLabel(context: Context): String =
    "v" + context.packageManager.getPackageInfo(context.packageName, 0).versionName
