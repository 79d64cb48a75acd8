/*
 * Checks the string tables' slot contents, that translations keep the English format placeholders
 * in order, and how YataI18n.getStrings picks a table.
 */
package com.sytevel.reader.i18n

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.Locale

class YataI18nTest {
    private val defaultLocale = Locale.getDefault()

    /**
     * The default locale is JVM-wide, so it is put back after each test.
     */
    @After fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun tablesLandInTheNamedSlots() {
        assertEquals(listOf("Skip", "Next", "Get Started", "Log Out", "%d / %d"),
            with(EnglishStrings) { listOf(skip, next, done, logOutBtn, pageProgressFormat) })
        assertEquals(listOf("Pular", "Próximo", "Começar Agora"), with(PortugueseStrings) { listOf(skip, next, done) })
        assertEquals(listOf("Omitir", "Siguiente", "Comenzar"), with(SpanishStrings) { listOf(skip, next, done) })
    }

    @Test
    fun everyTranslationKeepsTheEnglishPlaceholders() {
        val spec = Regex("%[.\\d]*[a-z]")
        // componentN follows declaration order, so 1..193 walks the table's slots. The pattern
        // picks out specs such as %d or %.1f; "%d / %d" gives [%d, %d].
        val slots = (1..193).map { YataStrings::class.java.getMethod("component$it") }
        for (slot in slots) for (table in listOf(PortugueseStrings, SpanishStrings)) {
            assertEquals(slot.name, spec.findAll(slot.invoke(EnglishStrings) as String).map { it.value }.toList(),
                spec.findAll(slot.invoke(table) as String).map { it.value }.toList())
        }
    }

    @Test
    fun languageChoice() {
        // "auto" follows the default locale, and a code matches regardless of case. A language
        // without a table falls back to English, and so does an unsupported default locale.
        Locale.setDefault(Locale("pt", "BR"))
        assertSame(PortugueseStrings, YataI18n.getStrings("auto"))
        assertSame(SpanishStrings, YataI18n.getStrings("ES"))
        assertSame(EnglishStrings, YataI18n.getStrings("fr"))
        Locale.setDefault(Locale.JAPAN)
        assertSame(EnglishStrings, YataI18n.getStrings("auto"))
    }
}
