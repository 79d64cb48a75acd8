/*
 * Shows a first-run carousel as a modal dialog, one slide at a time, from a list of triples read
 * as icon text, title and body. The visible slide is picked by a remembered step index that starts
 * at 0 and only moves forward, through the Next button. The dialog ignores its own dismiss
 * request, so the carousel closes only when the caller's onDismiss runs. That happens on a tap
 * around the card, on Skip or on Done, and the caller is expected to stop showing the dialog then.
 */
package com.sytevel.reader

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sytevel.reader.i18n.YataStrings

/**
 * Slides must not be empty, because slide 0 is read on the first composition and an empty list
 * throws there.
 */
@Composable
internal fun OnboardingCarouselDialog(
    slides: List<Triple<String, String, String>>,
    onDismiss: () -> Unit,
    strings: YataStrings,
) {
    // This is plain remember rather than rememberSaveable, so the index survives recomposition but
    // returns to the first slide when the activity is recreated.
    var currentStep by remember { mutableIntStateOf(0) }
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // The card height limit is 85% of the screen height, raised to at least 340 dp and capped at
    // 520 dp. On an 800 dp screen, 680 is capped to 520; on a 360 dp screen, 306 is raised to 340.
    val dialogMaxH = minOf(520.dp, (screenH * 0.85f).coerceAtLeast(340.dp))

    // The empty callback, together with the disabled back press and outside click, stops the
    // platform from closing the dialog. The Box below fills the dialog window and handles taps
    // itself.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // Passing indication = null with a remembered source turns off the ripple on the backdrop
        // and keeps one source across recompositions.
        val interaction = remember { MutableInteractionSource() }
        // Tapping the area around the card dismisses the carousel
        Box(
            modifier = Modifier.fillMaxSize().clickable(
                indication = null,
                interactionSource = interaction,
                onClick = onDismiss,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The required max height applies dialogMaxH whatever the parent allows, then
            // fillMaxHeight(0.90f) takes 90% of it, for example 468 dp from 520. The empty
            // clickable consumes taps on the card so they don't reach the backdrop and dismiss the
            // carousel.
            Card(
                modifier = Modifier.widthIn(max = 360.dp).padding(horizontal = 24.dp).requiredHeightIn(max = dialogMaxH).fillMaxHeight(0.90f).clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {},
                ),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = YataBackgroundSlate),
                border = BorderStroke(1.dp, YataBorder),
            ) {
                Column(
                    modifier = Modifier.padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Surface(
                        modifier = Modifier.size(76.dp),
                        shape = CircleShape,
                        color = YataGold.copy(alpha = 0.15f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The first element of the triple is drawn as plain text centred in
                            // the 76 dp tinted circle.
                            Text(text = slides[currentStep].first)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = slides[currentStep].second,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = YataTextPrimary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = slides[currentStep].third,
                        fontSize = 13.5.sp,
                        color = YataTextSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 6.dp),
                        lineHeight = 19.sp,
                    )

                    Spacer(modifier = Modifier.height(22.dp))

                    // Step indicator: the current step is drawn as a wider pill
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // One pill is drawn per slide, so this row grows with the list. With four
                        // slides on step 1 the widths are 8, 24, 8, 8 plus three 8 dp gaps, 72 dp
                        // in all. A pill 8 dp high with 4 dp corners draws as a dot.
                        repeat(slides.size) { idx ->
                            Box(
                                modifier = Modifier.size(
                                    width = if (idx == currentStep) 24.dp else 8.dp,
                                    height = 8.dp,
                                ).clip(RoundedCornerShape(4.dp)).background(
                                    if (idx == currentStep) YataGold else Color.Gray.copy(alpha = 0.4f),
                                ),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(22.dp))

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Next appears only while a later slide exists, so currentStep stays
                        // within the last index. With three slides, steps 0 and 1 show Skip and
                        // Next, and step 2 shows Done. SpaceBetween pushes Skip to the left and
                        // Next to the right.
                        if (currentStep < slides.size - 1) {
                            // Skip calls onDismiss at once, without stepping through the remaining
                            // slides.
                            TextButton(onClick = onDismiss) { Text(strings.skip, color = YataTextSecondary) }
                            Button(
                                onClick = { currentStep++ },
                                colors = ButtonDefaults.buttonColors(containerColor = YataCrimson),
                                shape = RoundedCornerShape(10.dp),
                            ) { Text(strings.next) }
                        } else {
                            // Done is alone in the row, so it fills the full width instead of
                            // sharing space.
                            Button(
                                onClick = onDismiss,
                                colors = ButtonDefaults.buttonColors(containerColor = YataGreen),
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                            ) { Text(strings.done) }
                        }
                    }
                }
            }
        }
    }
}
