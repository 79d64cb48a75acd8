/*
 * Enumerates the selectable app languages, each with a lowercase code, an uppercase tag and a
 * display label; fromCode matches a code ignoring case and returns AUTO for any code it does not
 * match.
 */
package com.sytevel.reader.i18n

/**
 * App-level language preference.
 */
enum class AppLanguage(val code: String, val tag: String, val displayName: String) {
    AUTO("auto", "AUTO", "System Default"),
    ENGLISH("en", "EN", "English"),
    PORTUGUESE("pt", "PT", "Português (Brasil)"),
    SPANISH("es", "ES", "Español");

    companion object {
        fun fromCode(code: String): AppLanguage =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: AUTO
    }
}
