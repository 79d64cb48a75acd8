/*
 * Walks the three-slide welcome carousel of a freshly started MainActivity, checking the Next,
 * Skip and Get Started buttons and that leaving the carousel lands on the sign-in screen. No
 * signed-in store is prepared here, unlike the other UI tests, so the carousel is the first thing
 * shown. The rule owns the activity, so recreate runs through its scenario.
 */
package com.sytevel.reader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The welcome carousel on first run, its buttons, and that it is remembered. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun carouselStepsThroughAndIsNotShownAgain() {
        rule.onNodeWithText("Your Personal Reading Library").assertIsDisplayed()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Read Offline Anywhere").assertIsDisplayed()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Pinch-to-Zoom & Smart Resume").assertIsDisplayed()
        // Skip is not offered on the last slide.
        rule.onNodeWithText("Skip").assertDoesNotExist()
        rule.onNodeWithText("Get Started").performClick()
        rule.onNodeWithText("Pinch-to-Zoom & Smart Resume").assertDoesNotExist()
        rule.onNodeWithText("Sign In").assertIsDisplayed()

        // After recreation the carousel must stay closed, so the choice has to have been stored.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Sign In").assertIsDisplayed()
        rule.onNodeWithText("Your Personal Reading Library").assertDoesNotExist()
    }

    @Test
    fun skipClosesTheCarouselOnTheFirstSlide() {
        // Skip works straight from the first slide, without stepping through.
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Your Personal Reading Library").assertDoesNotExist()
        rule.onNodeWithText("Sign In").assertIsDisplayed()
    }
}
