/*
 * Shows the subscription perks and two plan cards, and starts a purchase for the chosen plan. Each
 * plan comes from the billing manager's state when it has one; while that state is null, it is
 * built from prices kept in the store. `chosen` holds a product id, and each card is selected by
 * comparing it with that card's `productId`. The button clears `status` and starts the billing
 * flow; only that flow's failure callback writes a message here.
 */
package com.sytevel.reader

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.billing.SubscriptionPlanUi
import com.sytevel.reader.billing.YataBillingManager
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings

/**
 * Yata Pro: the perks and the monthly and annual plans, priced by the billing library where it has
 * them, else by the server's prices kept in the store. Subscribing goes through the billing
 * library; only a purchase the server verified makes the account Pro (MainActivity).
 */
@Composable
internal fun UpgradeScreen(store: OfflineMangaStore, onBack: () -> Unit) {
    val strings = LocalYataStrings.current
    val activity = LocalContext.current as Activity
    // `collectAsState` recomposes the screen when billing publishes plan details, replacing the
    // store's fallback values.
    val monthly = YataBillingManager.monthlyPlanState.collectAsState().value ?: SubscriptionPlanUi(
        YataBillingManager.PRODUCT_ID_MONTHLY, store.getMonthlyRegularPrice(), store.getMonthlyPromoPrice(),
        store.getMonthlyBadge(), store.getMonthlySubtitle(),
    )
    val annual = YataBillingManager.annualPlanState.collectAsState().value ?: SubscriptionPlanUi(
        YataBillingManager.PRODUCT_ID_ANNUAL, store.getAnnualRegularPrice(), store.getAnnualPromoPrice(),
        store.getAnnualBadge(), store.getAnnualSubtitle(),
    )
    // The annual plan is preselected.
    var chosen by remember { mutableStateOf(YataBillingManager.PRODUCT_ID_ANNUAL) }
    var status by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, strings.back, tint = YataTextPrimary) }
            Text(strings.subscriptionTitle, color = YataGold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text(strings.subscriptionSubtitle, color = YataTextSecondary, fontSize = 13.sp)
        listOf(strings.perkUnlimitedDownloads, strings.perkAdFree, strings.perkFastSync, strings.perkBookmarks, strings.perkCloudBackup)
            .forEach { Text("✓ $it", color = YataTextPrimary, fontSize = 13.sp) }
        PlanCard(strings.planAnnual, annual, chosen == annual.productId) { chosen = annual.productId }
        PlanCard(strings.planMonthly, monthly, chosen == monthly.productId) { chosen = monthly.productId }
        Button(
            onClick = {
                status = null
                YataBillingManager.launchBillingFlow(activity, chosen) {
                    // This is the text the account test waits for after tapping Subscribe Now.
                    status = "Subscriptions can't be bought on this device right now. Your account stays on its current plan."
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings.subscribeNow, fontWeight = FontWeight.Bold) }
        status?.let { Text(it, color = YataGold, fontSize = 12.sp) }
    }
}

/**
 * The selected card gets a 2dp gold border and the others a 1dp plain one. The promotional price
 * is shown bold, above the regular price struck through.
 */
@Composable
private fun PlanCard(name: String, plan: SubscriptionPlanUi, selected: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = YataCardBg),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) YataGold else YataBorder),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, color = YataTextPrimary, fontWeight = FontWeight.Bold)
                Text(plan.subtitle, color = YataTextSecondary, fontSize = 12.sp)
                Text(plan.badge, color = YataGoldBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(plan.promoPrice, color = YataTextPrimary, fontWeight = FontWeight.Bold)
                Text(plan.regularPrice, color = YataTextSecondary, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
            }
        }
    }
}
