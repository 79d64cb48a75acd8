/*
 * Checks YataApiClient rules that sit beneath the screens: moving on through the endpoint list
 * when one does not answer, turning raw error text into short messages with hosts and addresses
 * hidden, and signing in with an account whose e-mail is not yet verified. The endpoints come from
 * the yata.server.endpoints system property, which tests overwrite and the After hook points back
 * at the shared stub.
 */
package com.sytevel.reader.api

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.runtime.mutableStateOf
import com.sytevel.reader.AuthSubmit
import com.sytevel.reader.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientRulesTest {
    private val stub = StubBackend.server
    private val client = YataApiClient()

    @After fun restoreEndpoints() = System.setProperty("yata.server.endpoints", stub.baseUrl).let { }

    @Test
    fun fallbackMovesToTheNextEndpointAndEndsInACleanMessage() = runBlocking {
        // Nothing is expected to answer on port 1, so the call has to fall through to the stub
        // listed second.
        System.setProperty("yata.server.endpoints", "http://127.0.0.1:1,${stub.baseUrl}")
        assertEquals(listOf("Moonlit Garden", "Quiet River"), client.getRecommendedSources().map { it.name })

        // With only the dead endpoint left, every attempt fails.
        System.setProperty("yata.server.endpoints", "http://127.0.0.1:1")
        try {
            client.register(StubBackend.newEmail(), "password123")
            fail("no endpoint answers")
        } catch (e: Exception) {
            // After the last endpoint fails, the caller gets this short message, not the raw
            // exception text.
            assertEquals("Could not connect to server.", e.message)
        }
    }

    @Test
    fun sanitizeErrorMasksHostsAndNamesNetworkFailures() {
        // The configured host is what the last case below expects to see replaced with "server".
        System.setProperty("yata.server.endpoints", "https://api.primary.example")
        assertEquals("Unable to reach server. Please check your internet connection.",
            YataApiClient.sanitizeError("java.net.UnknownHostException: api.primary.example"))
        assertEquals("Could not connect to server.",
            YataApiClient.sanitizeError("Failed to connect to /10.0.0.7:443 after 20000ms (timeout)"))
        assertEquals("Connection timed out.", YataApiClient.sanitizeError("SocketTimeoutException: read timed out"))
        // Blank error text falls back to a generic message.
        assertEquals("Unable to connect to server", YataApiClient.sanitizeError(" "))
        // Both the IP with its port and the configured URL become "server".
        assertEquals("Bad gateway at server and server", YataApiClient.sanitizeError("Bad gateway at 192.168.1.5:8080 and https://api.primary.example"))
    }

    @Test
    fun loginOfAnUnverifiedAccountAsksForTheCode() = runBlocking {
        val email = StubBackend.newEmail()
        client.register(email, "password123")
        try {
            client.login(email, "password123")
            fail("unverified")
        } catch (e: IllegalStateException) {
            // The VERIFY_REQUIRED: prefix is what the sign-in form reacts to.
            assertTrue(e.message!!.startsWith("VERIFY_REQUIRED:"))
        }
        // The sign-in form turns to code entry instead of showing an error.
        val mode = mutableStateOf("login")
        val isError = mutableStateOf(true)
        // AuthSubmit's result is invoked with the runBlocking scope; the sign-in callback fails
        // the test if it runs, since the account is not verified.
        AuthSubmit(client, { _, _ -> fail("not signed in") }, mutableStateOf(false), mutableStateOf(null), mode,
            mutableStateOf(email), mutableStateOf("password123"), isError, mutableStateOf(""))(this)
        assertEquals("verify", mode.value)
        // The form is in code entry with no error flag raised.
        assertEquals(false, isError.value)
        try {
            client.login(email, "wrong-password")
            fail("bad password")
        } catch (e: Exception) {
            // A wrong password gets this message, not the verification prefix.
            assertEquals("Invalid email or password", e.message)
        }
    }
}
