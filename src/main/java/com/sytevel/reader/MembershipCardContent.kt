/*
 * Renders a membership card from the state in OfflineMangaStore: a header with the title, a tier
 * description and a coloured tier badge, then a summary box, then an action row. The store is
 * queried directly on every composition, so nothing is cached here and what is shown follows
 * whatever the store returns at that moment. The tier string picks the header text and badge,
 * while isPro() picks the summary text and whether the rewarded-video button appears. Watching an
 * ad feeds back into the store through the ad manager's callback.
 */
package com.sytevel.reader

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.ads.YataAdManager
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.YataStrings

/**
 * Reads all tier data from the store during composition. A null onUpgradeClick leaves the upgrade
 * button visible but makes its click do nothing.
 */
@Composable
internal fun MembershipCardContent(
    store: OfflineMangaStore,
    strings: YataStrings,
    context: Context,
    onUpgradeClick: (() -> Unit)?
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    strings.membershipTitle,
                    color = YataGold,
                    fontWeight = FontWeight.Bold
                )
                // Any tier other than "pro" or "trial" (including unknown ones) falls back to the
                // free text, with the free chapter limit as its format argument.
                Text(
                    text = when (store.getUserTier()) {
                        "pro" -> strings.tierProUnlimited
                        "trial" -> String.format(strings.tierTrialDaysLeft, store.getTierDaysRemaining())
                        else -> String.format(strings.tierFreeLimit, OfflineMangaStore.BASE_FREE_CHAPTER_LIMIT)
                    },
                    color = YataTextSecondary,
                    fontSize = 12.sp
                )
            }
            // The badge uses the same three-way branch as the description above. An unrecognised
            // tier such as "basic" gets the slate colour and the "FREE" label, the same as an
            // explicit free tier.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (store.getUserTier()) {
                    "pro" -> YataCrimson
                    "trial" -> YataGold.copy(alpha = 0.25f)
                    else -> Color(0xFF334155)
                }
            ) {
                Text(
                    when (store.getUserTier()) {
                        "pro" -> "PRO"
                        "trial" -> "TRIAL"
                        else -> "FREE"
                    },
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Chooses its text by isPro() rather than by the tier string, so it has only two outcomes
        // and never shows the trial days-left text.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color.Black.copy(alpha = 0.35f),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    text = if (store.isPro()) strings.tierProUnlimited else String.format(strings.tierFreeLimit, OfflineMangaStore.BASE_FREE_CHAPTER_LIMIT),
                    color = YataTextSecondary,
                    fontSize = 12.sp
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Shown only for non-pro users. When it is absent, the upgrade button is the only
            // weighted child and takes the whole row width; otherwise the two buttons split it
            // evenly.
            if (!store.isPro())     OutlinedButton(
                    onClick = {
                        val act = context as? Activity ?: return@OutlinedButton
                        if (store.canWatchRewardedAd().first) {
                            // Of the three callbacks passed, only the first does anything. It
                            // records the watched ad in the store; the other two are empty
                            // lambdas.
                            YataAdManager.showRewardedAd(
                                act,
                                { store.recordRewardedAdWatched() },
                                {},
                                {}
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, Color(0xFF2563EB).copy(alpha = 0.6f))
                ) {
                    Text(
                        text = strings.watchVideo,
                        fontSize = 12.sp
                    )
                }
            // The safe call means the click is ignored when no upgrade handler was supplied.
            Button(
                onClick = { onUpgradeClick?.invoke() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = YataCrimson)
            ) {
                // Reuses the card's title string as the button label.
                Text(strings.membershipTitle)
            }
        }
    }
}
