/*
 * Hosts the whole Compose reader UI and links it to incoming view links, billing and background
 * sync. onCreate builds one OfflineMangaStore and passes it to the billing callback, the sync
 * scheduling and the UI. A successful purchase is checked with the server and the result is
 * written into the cached tier. Links from view intents are kept in observable state until the UI
 * calls back to clear them. The language choice lives in composition state, so switching it swaps
 * the strings given to every screen.
 */
package com.sytevel.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.sytevel.reader.ads.YataAdManager
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.billing.YataBillingManager
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings
import com.sytevel.reader.i18n.YataI18n
import com.sytevel.reader.worker.EpisodeSyncWorker
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * This is backed by Compose state, so assigning it recomposes YataReaderApp. Null means no
     * link is waiting to be handled.
     */
    private var incomingYataUri by mutableStateOf<Uri?>(null)

    /**
     * Only ACTION_VIEW intents that carry data replace the pending URI. Any other intent leaves
     * the current value as it is.
     */
    private fun captureIncoming(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        incomingYataUri = data
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent. Capturing it then hands
        // the link to the UI that is already running, with no new activity.
        setIntent(intent)
        captureIncoming(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val offlineStore = OfflineMangaStore(applicationContext)

        // Initialize ads
        YataAdManager.initialize(applicationContext)

        // Initialize billing and wire verification callback
        YataBillingManager.initialize(
            context = applicationContext,
            onPurchaseSuccess = { productId, orderId, purchaseToken ->
                val token = offlineStore.getSessionToken()
                if (token.isNotEmpty()) {
                    // The server check runs in the activity's lifecycle scope, so it stops with
                    // the activity. It is skipped entirely when no session token is stored.
                    lifecycleScope.launch {
                        try {
                            // A new API client is built for each verified purchase. The tier flags
                            // it returns overwrite the cached tier values all at once.
                            val tierInfo = YataApiClient().verifyBillingPurchase(
                                token, productId, orderId, purchaseToken
                            )
                            // Update cached tier state immediately
                            offlineStore.updateTierInfo(
                                tier = tierInfo.tier,
                                isProUser = tierInfo.isPro,
                                adsEnabled = tierInfo.hasAds,
                                expiresAt = tierInfo.expiresAt,
                                daysRemaining = tierInfo.daysRemaining,
                            )
                        } catch (_: Exception) {
                            // Verification failures are ignored
                        }
                    }
                }
            },
            onPurchaseError = { message ->
                android.util.Log.w("MainActivity", "Billing purchase error: $message")
            },
        )

        // This runs on every onCreate and uses the wifi-only setting as read at this moment.
        EpisodeSyncWorker.scheduleTwiceDailyCheck(
            applicationContext,
            wifiOnly = offlineStore.getWifiOnlyDownload(),
        )
        // A recreated activity gets a non-null bundle. Skipping it there keeps a configuration
        // change from replaying the launch link, which may already have been used.
        if (savedInstanceState == null) {
            captureIncoming(intent)
        }
        setContent {
            // Reactive language state — changing language
            // triggers recomposition across the entire app
            val langState = remember { mutableStateOf(offlineStore.getAppLanguage()) }
            // Keying remember on the language value means the strings are looked up again only
            // when that value changes.
            val strings = remember(langState.value) { YataI18n.getStrings(langState.value) }
            CompositionLocalProvider(LocalYataStrings provides strings) {
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = YataCrimson,
                        onPrimary = Color.White,
                        secondary = YataGold,
                        background = YataDarkBg,
                        onBackground = YataTextPrimary,
                        surface = YataCardBg,
                        onSurface = YataTextPrimary,
                    )
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = YataDarkBg,
                    ) {
                        YataReaderApp(
                            offlineStore = offlineStore,
                            incomingYataUri = incomingYataUri,
                            onIncomingUriConsumed = remember { { incomingYataUri = null } },
                            onLanguageChanged = remember {
                                { lang: String ->
                                    offlineStore.setAppLanguage(lang)
                                    // The language is saved to the store first. The state change
                                    // then recomposes the tree with the new strings.
                                    langState.value = lang
                                }
                            },
                        )
                    }
                }
            } // CompositionLocalProvider
        }
    }
}
