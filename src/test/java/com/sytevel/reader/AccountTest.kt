/*
 * Drives the whole account flow through the UI against the stub server. It registers, resends the
 * code, verifies with the code the stub recorded, signs in, checks the session survives activity
 * recreation, and logs out.
 */
package com.sytevel.reader

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sytevel.reader.data.OfflineMangaStore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Register, enter the e-mailed code (after a resend), sign in, stay signed in, log out. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun endTest() = closeApps()
    private val stub = StubBackend.server

    @Test
    fun registerVerifySignInStaySignedInAndLogOut() {
        // Marks onboarding as seen before launch, so the carousel does not cover the sign-in
        // screen.
        OfflineMangaStore(ApplicationProvider.getApplicationContext<Context>()).setHasSeenOnboarding(true)
        val email = StubBackend.newEmail()
        val scenario = launchApp()
        rule.tap("Create account")
        rule.onNodeWithText("Email Address").performTextInput(email)
        rule.onNodeWithText("Password (min 8 chars)").performTextInput("password123")
        rule.tap("Create Account")
        rule.waitForText("Verification code sent to $email")

        val first = stub.codeFor(email)
        rule.tap("Resend code")
        rule.waitForText("Verification code sent")
        // Waits until the stub holds a new code, so the code typed is the resent one.
        rule.waitFor { stub.codeFor(email) != first }
        rule.onNodeWithText("Verification code").performTextInput(stub.codeFor(email)!!)
        rule.tap("Verify & Sign In")
        rule.waitForText("Email verified! You can sign in now.")

        rule.onNodeWithText("Password (min 8 chars)").performTextInput("password123")
        rule.tap("Sign In")
        rule.waitForText("Your Offline Library is Empty")

        // Recreation must land on the library again with no sign-in, since the token is in the
        // store.
        scenario.recreate()
        rule.waitForText("Your Offline Library is Empty")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Signed in as: $email").assertExists()
        rule.tap("Log Out")
        // After logging out, the sign-in screen is back.
        rule.onNodeWithText("Sign In").assertExists()
        scenario.close()
    }
}
