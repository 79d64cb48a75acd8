package com.sytevel.reader.i18n

import java.util.Locale

/** Returns the [YataStrings] bundle for the given [langCode] (e.g. "auto", "en", "pt"). */
object YataI18n {
    fun getStrings(langCode: String): YataStrings {
        // Only "auto" reads the device locale; pt and es get their own bundles, anything else gets
        // English.
        val code = if (langCode.equals("auto", ignoreCase = true)) {
            val sys = Locale.getDefault().language.lowercase()
            when {
                sys.startsWith("pt") -> "pt"
                sys.startsWith("es") -> "es"
                else -> "en" // fallback if unknown system language
            }
        } else {
            langCode.lowercase()
        }
        
        // An explicit code with no bundle, e.g. "fr", also gets the English strings.
        return when (code) {
            "pt" -> getPortugueseStrings()
            "es" -> getSpanishStrings()
            else -> getEnglishStrings()
        }
    }
}
