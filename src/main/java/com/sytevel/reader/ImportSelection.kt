package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.share.SharedManga
import com.sytevel.reader.util.YataUrl

/** True when the library already holds this series (keys are YataUrl.key of the series URLs). */
internal fun isDuplicate(existingKeys: Set<String>, manga: SharedManga): Boolean =
    YataUrl.key(manga.url) in existingKeys

/** Flips one series of a shared list in or out of the selection, which holds URLs. */
internal fun toggleSelection(manga: SharedManga, selected: MutableState<Set<String>>) {
    selected.value = if (manga.url in selected.value) selected.value - manga.url else selected.value + manga.url
}
