/*
 * Defines the sort orders offered for the library, each with a persisted key and a label from the
 * current language's strings.
 */
package com.sytevel.reader

import com.sytevel.reader.i18n.YataStrings

/**
 * Library sort modes.
 */
enum class LibrarySort(val key: String) {
    LATEST_RELEASE("latest"),
    RECENTLY_ADDED("added"),
    MOST_UNREAD("unread"),          // highest unread chapters first
    TITLE_AZ("title_az"),           // A to Z
    TITLE_ZA("title_za");           // Z to A

    fun getLabel(strings: YataStrings): String = when (this) {
        LATEST_RELEASE -> strings.sortLatestReleases
        RECENTLY_ADDED -> strings.sortRecentlyAdded
        MOST_UNREAD -> strings.sortUnreadFirst
        TITLE_AZ -> strings.sortTitleAZ
        TITLE_ZA -> strings.sortTitleZA
    }
    companion object {
        /**
         * Resolves a stored key back to a mode, falling back to LATEST_RELEASE when the key is
         * null or matches no entry.
         */
        fun fromKey(key: String?): LibrarySort =
            entries.firstOrNull { it.key == key } ?: LATEST_RELEASE
    }
}
