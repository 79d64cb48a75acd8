/*
 * Runs one authentication attempt for the current mode and writes the outcome back into Compose
 * state shared with the screen. invoke sets isLoading, clears the status, then calls the API
 * method that matches mode. Login and verify hand the token and email to onAuthenticated, while
 * register shows the server message and moves mode to verify. Failures become status messages, and
 * isLoading is reset in finally whatever the outcome.
 */
package com.sytevel.reader

import androidx.compose.runtime.MutableState
import com.sytevel.reader.api.YataApiClient
import kotlinx.coroutines.CoroutineScope

internal class AuthSubmit(
    private val apiClient: YataApiClient,
    private val onAuthenticated: (email: String, token: String) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val mode: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val verifyCode: MutableState<String>,
) {
    /**
     * The login and verifyEmail results are a (token, email) pair.
     */
    private fun deliver(result: Pair<String, String>) {
        val (t, e) = result
        // The callback takes email first and token second, the reverse of the pair's order.
        onAuthenticated(e, t)
    }

    suspend operator fun invoke(scope: CoroutineScope) {
        isLoading.value = true
        // Clearing the message before the call keeps an old result from showing beside the new
        // attempt.
        statusMessage.value = null
        try {
            when (mode.value) {
                "login" -> deliver(apiClient.login(email.value, password.value))
                "register" -> {
                    val success = apiClient.register(email.value, password.value)
                    isError.value = false
                    statusMessage.value = success
                    mode.value = "verify" // Registration is followed by email verification
                }
                "verify" -> deliver(apiClient.verifyEmail(email.value, verifyCode.value))
            }
        } catch (e: IllegalStateException) {
            // A VERIFY_REQUIRED: prefix on the message is handled as a prompt rather than a
            // failure, so mode switches to verify and the message is marked as non-error.
            if (e.message?.startsWith("VERIFY_REQUIRED:") == true) {
                mode.value = "verify"
                isError.value = false
                statusMessage.value = "Please enter the 6-digit verification code sent to your email."
            } else {
                isError.value = true
                statusMessage.value = cleanError(e)
            }
        } catch (e: Exception) {
            // Any other exception is shown as an error after passing through cleanError.
            isError.value = true
            statusMessage.value = cleanError(e)
        } finally {
            isLoading.value = false
        }
    }
}
