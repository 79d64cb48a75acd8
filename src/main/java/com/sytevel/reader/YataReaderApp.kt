/*
 * Chooses between sign-in and the signed-in app by whether the stored session token is empty.
 * Signing in writes the token and e-mail to the store and sets `token`, which swaps in
 * `SignedInApp`. Logging out clears the store and resets `token` to empty. The welcome carousel is
 * drawn after either screen. It shows on first run or when the app tour is requested, and
 * dismissing it records that it was seen.
 */
package com.sytevel.reader

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import kotlinx.coroutines.launch

/**
 * The app: the sign-in screen while signed out, else the signed-in screens; the welcome carousel
 * over either on first run.
 */
@Composable
fun YataReaderApp(
    offlineStore: OfflineMangaStore,
    incomingYataUri: Uri?,
    onIncomingUriConsumed: () -> Unit,
    onLanguageChanged: (String) -> Unit,
) {
    val strings = LocalYataStrings.current
    // One client per composition, shared by the sign-in and signed-in screens.
    val apiClient = remember { YataApiClient() }
    // An empty token means signed out (checked just below).
    var token by remember { mutableStateOf(offlineStore.getSessionToken()) }
    var showOnboarding by remember { mutableStateOf(!offlineStore.getHasSeenOnboarding()) }

    if (token.isEmpty()) {
        // While signed out, the incoming URI is not consumed; `SignedInApp` opens it after
        // sign-in. `pendingImport` only tells the sign-in screen that a list is waiting.
        AuthScreen(offlineStore, apiClient, pendingImport = incomingYataUri != null) { token = it }
    } else {
        // Logging out clears the store before the token, and the empty token brings back the
        // sign-in screen.
        SignedInApp(offlineStore, apiClient, token, incomingYataUri, onIncomingUriConsumed, onLanguageChanged, onAppTour = { showOnboarding = true }, onLoggedOut = {
            offlineStore.logout()
            token = ""
        })
    }

    if (showOnboarding) {
        OnboardingCarouselDialog(
            slides = listOf(
                Triple("📚", strings.welcomeLibraryTitle, strings.welcomeLibraryBody),
                Triple("✈️", strings.welcomeOfflineTitle, strings.welcomeOfflineBody),
                Triple("🔍", strings.welcomeZoomTitle, strings.welcomeZoomBody),
            ),
            onDismiss = {
                offlineStore.setHasSeenOnboarding(true)
                showOnboarding = false
            },
            strings = strings,
        )
    }
}

/** Sign in, register and code entry; a session that signs in is kept in the store. */
@Composable
private fun AuthScreen(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    pendingImport: Boolean,
    onSignedIn: (token: String) -> Unit,
) {
    // Each field is a `MutableState` object handed to both `AuthSubmit` and `AuthScreenContent`,
    // so both read and write the same values.
    val scope = rememberCoroutineScope()
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    // Prefilled with the last signed-in e-mail.
    val email = remember { mutableStateOf(store.getUserEmail()) }
    val mode = remember { mutableStateOf("login") }
    val password = remember { mutableStateOf("") }
    val isPasswordVisible = remember { mutableStateOf(false) }
    val verifyCode = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // The token and e-mail are saved to the store before `onSignedIn`, so the session survives
    // activity recreation.
    val submit = AuthSubmit(
        apiClient,
        onAuthenticated = { signedInEmail, token ->
            store.setSessionToken(token)
            store.setUserEmail(signedInEmail)
            onSignedIn(token)
        },
        isLoading, statusMessage, mode, email, password, isError, verifyCode,
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AuthScreenContent(
            LocalYataStrings.current, scope, apiClient,
            onAuthenticated = { _, _ -> scope.launch { submit(scope) } },
            pendingImport, statusMessage, isError, email, mode, password, isPasswordVisible, verifyCode, isLoading,
        ).invoke(this)
    }
}
