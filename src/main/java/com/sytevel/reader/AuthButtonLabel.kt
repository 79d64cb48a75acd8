/*
 * Draws the label of an auth submit button inside a RowScope: a small white spinner while
 * isLoading is true, otherwise bold text chosen from mode. Both values are read from MutableState,
 * so a change to either recomposes the label.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AuthButtonLabel(
    private val isLoading: MutableState<Boolean>,
    private val mode: MutableState<String>,
) {
    @Composable
    fun RowScope.Content() {
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // Any mode other than login or register, including verify or an unexpected string,
            // falls through to the verification label.
            Text(
                text = when (mode.value) {
                    "login" -> "Sign In"
                    "register" -> "Create Account"
                    else -> "Verify & Sign In"
                },
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
