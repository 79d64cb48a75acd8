/*
 * Runs UI tests of the membership, settings and support screens. Each test signs up a fresh
 * account on `StubBackend`, launches the app with that store signed in, drives it by visible text,
 * and then checks the store directly.
 */
package com.sytevel.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.api.YataApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Membership and upgrade, settings, support tickets. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun endTest() = closeApps()
    /**
     * JUnit creates a new instance for each test, so each test gets its own new account.
     */
    private val store = StubBackend.signedInStore(StubBackend.signUp(YataApiClient()))

    @Test
    fun freeTierUpgradeScreenAndAnUnpaidSubscription() {
        launchApp()
        rule.waitForText("Your Offline Library is Empty")
        rule.tap("Settings")
        rule.waitForText("FREE")
        // The indices pick among several nodes with the same text; `[1]` needs at least two
        // matching nodes.
        rule.onAllNodes(hasText("Free Tier (Max 10 stored)"))[0].assertExists()
        rule.onAllNodes(hasText("Membership & Downloads"))[1].performScrollTo().performClick()
        rule.waitForText("Upgrade to Yata Pro")
        rule.onNodeWithText("$14.99").assertExists()
        rule.onNodeWithText("$1.79").assertExists()
        rule.tap("Monthly")
        rule.tap("Subscribe Now")
        rule.waitForText("Subscriptions can't be bought on this device right now. Your account stays on its current plan.")
        // After the failed purchase, the store must still say free, not Pro.
        assertFalse(store.isPro())
        assertEquals("free", store.getUserTier())
    }

    @Test
    fun languageSwitchesAndStaysAndStorageClears() {
        // A 200,000-byte page plus a `.complete` marker makes one downloaded episode, shown as 0.2
        // MB.
        store.getEpisodeDir("s", "e").apply { mkdirs(); File(this, "page_001.jpg").writeBytes(ByteArray(200_000)); File(this, ".complete").writeText("ok") }
        val scenario = launchApp()
        rule.tap("Settings")
        rule.onNodeWithText("Downloaded chapters size: 0.2 MB").assertExists()
        rule.tap("Clear All Offline Storage")
        rule.tap("Clear Storage")
        // The tap checks that the size now reads 0.0 MB.
        rule.tap("Downloaded chapters size: 0.0 MB")
        assertEquals(0, store.countDownloadedEpisodes())

        rule.tap("Português (Brasil)")
        rule.waitForText("Biblioteca")
        // Recreating the activity checks that the chosen language persists in the store.
        scenario.recreate()
        rule.waitForText("Biblioteca")
        assertEquals("pt", store.getAppLanguage())
    }

    @Test
    fun ticketIsOpenedListedAndAnswered() {
        launchApp()
        rule.tap("Support")
        rule.tap("Open Ticket")
        rule.onNodeWithText("Your Feedback or Issue").performTextInput("Pages of chapter 3 are missing")
        rule.tap("Submit Feedback")
        rule.waitForText("Thank you! Your feedback has been sent.")
        rule.tap("My Tickets")
        // The summary is the default first category.
        rule.waitForText("#1 🐛 Bug Report")
        // The field comes in as the focused ticket form leaves; text typed while that settles can be lost, so it is set until it shows.
        rule.waitFor { rule.onNodeWithText("Reply").performTextReplacement("They are back now"); rule.onAllNodes(hasText("They are back now")).fetchSemanticsNodes().isNotEmpty() }
        rule.tap("Send")
        // Each message shows as sender type, then text.
        rule.waitForText("USER: They are back now")
    }
}
