package com.sytevel.reader

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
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
    val apiClient = remember { YataApiClient() }
    var token by remember { mutableStateOf(offlineStore.getSessionToken()) }
    var showOnboarding by remember { mutableStateOf(!offlineStore.getHasSeenOnboarding()) }

    if (token.isEmpty()) {
        AuthScreen(offlineStore, apiClient, pendingImport = incomingYataUri != null) { token = it }
    } else {
        SignedInApp(offlineStore, apiClient, token, onLoggedOut = {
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
            S = strings,
        )
    }
}

/** The signed-in app: the library and settings tabs. */
@Composable
private fun SignedInApp(
    store: OfflineMangaStore,
    apiClient: YataApiClient,
    token: String,
    onLoggedOut: () -> Unit,
) {
    val strings = LocalYataStrings.current
    val seriesList = remember { mutableStateOf(store.loadSeriesCache(apiClient)) }
    val syncBanner = remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    LaunchedEffect(token) {
        try {
            seriesList.value = fetchLibrary(store, apiClient, token)
        } catch (e: Exception) {
            // Offline: the cached library (with queued read changes) stays, and the banner says why.
            seriesList.value = store.loadSeriesCache(apiClient)
            syncBanner.value = cleanError(e)
        }
    }
    Scaffold(
        containerColor = YataDarkBg,
        bottomBar = {
            NavigationBar(containerColor = YataCardBg) {
                listOf(Icons.Default.LibraryBooks to strings.tabLibrary, Icons.Default.Settings to strings.tabSettings)
                    .forEachIndexed { i, (icon, label) ->
                        NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = { Icon(icon, null) }, label = { Text(label) })
                    }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab) {
                0 -> LibraryScreen(store, seriesList.value, syncBanner.value)
                else -> SettingsScreen(store, onLoggedOut)
            }
        }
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
    val scope = rememberCoroutineScope()
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf(store.getUserEmail()) }
    val mode = remember { mutableStateOf("login") }
    val password = remember { mutableStateOf("") }
    val isPasswordVisible = remember { mutableStateOf(false) }
    val verifyCode = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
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
