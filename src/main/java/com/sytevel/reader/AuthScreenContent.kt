/*
 * Draws the sign-in screen, which has three modes held in the shared mode state: "login",
 * "register" and "verify". Every value it shows or edits lives in MutableState objects passed in
 * by the caller. The caller therefore owns the state, and the screen recomposes whenever a value
 * changes from either side. In login and register modes the primary button hands the email and
 * password to onAuthenticated. In verify mode the button calls the API client itself, and the link
 * row either switches modes or asks the client to resend a code.
 */
package com.sytevel.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.YataStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own and only reads and writes the constructor's MutableState
 * values, so the screen can be rebuilt without losing what the user typed. The mode value is
 * compared against the plain strings "login", "register" and "verify". Coroutines run in the scope
 * passed in, so their lifetime follows that scope.
 */
internal class AuthScreenContent(
    private val strings: YataStrings,
    private val scope: CoroutineScope,
    private val client: YataApiClient,
    private val onAuthenticated: (email: String, password: String) -> Unit,
    private val pendingImport: Boolean,
    private val statusMessage: MutableState<String?>,
    private val isError: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val mode: MutableState<String>,
    private val password: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
    private val verifyCode: MutableState<String>,
    private val isLoading: MutableState<Boolean>
) {
/**
 * Builds the screen from top to bottom: the header, an optional status banner, the email field,
 * then either the password or the code field, the primary button, the mode links, the
 * pending-import notice and the version label.
 */
@Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Logo ────────────────────────────────────────────────
            Image(
                painter = painterResource(R.drawable.yata_logo),
                contentDescription = "Yata Reader Logo",
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(16.dp))
            )
            Spacer(Modifier.height(12.dp))

            Text(
                text = "YATA READER",
                color = YataTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = strings.appTagline,
                color = YataTextSecondary,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(20.dp))

            // ── Status message ──────────────────────────────────────
            if (statusMessage.value != null) {
                // The banner shows only while statusMessage is non-null, and every mode link sets
                // it to null. isError picks the colour: a crimson tint for errors and a green tint
                // otherwise, each at 20% alpha behind full-colour text.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isError.value)
                        YataCrimson.copy(alpha = 0.2f)
                    else
                        YataGreen.copy(alpha = 0.2f)
                ) {
                    Text(
                        text = statusMessage.value ?: "",
                        modifier = Modifier.padding(12.dp),
                        color = if (isError.value) YataCrimson else YataGreen,
                        fontSize = 13.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // ── Email ────────────────────────────────────────────────
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.email) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))

            // ── Password (hidden in verify mode) ────────────────────
            if (mode.value != "verify") {
                // This field appears in every mode except "verify", so login and register share
                // it. The text stays masked by PasswordVisualTransformation until the Show button
                // flips isPasswordVisible.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.password) },
                    trailingIcon = {
                        // Toggles whether the password is shown in plain text
                        TextButton(onClick = {
                            isPasswordVisible.value = !isPasswordVisible.value
                        }) {
                            Text(if (isPasswordVisible.value) "Hide" else "Show", fontSize = 12.sp)
                        }
                    },
                    visualTransformation = if (isPasswordVisible.value)
                        VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                Spacer(Modifier.height(16.dp))
            } else {
                // ── Verification code ───────────────────────────────
                OutlinedTextField(
                    value = verifyCode.value,
                    onValueChange = { verifyCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Verification code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Spacer(Modifier.height(16.dp))
            }

            // ── Primary action button ───────────────────────────────
            Button(
                onClick = {
                    scope.launch {
                        // Register mode also falls through to the else branch, so login and
                        // register pass the same email and password to onAuthenticated. Only
                        // "verify" calls the client from this button.
                        if (mode.value == "verify") {
                            statusMessage.value = null
                            // isLoading is not touched on this path, so the button stays enabled
                            // while the request runs.
                            val success = runCatching { client.verifyEmail(email.value, verifyCode.value) }.isSuccess
                            if (success) {
                                statusMessage.value = strings.verificationComplete
                                isError.value = false
                                // After a successful check, the screen returns to login with the
                                // email kept and the password cleared, so the user signs in fresh.
                                mode.value = "login"
                                password.value = ""
                            } else {
                                statusMessage.value = strings.verificationFailed
                                isError.value = true
                            }
                        } else {
                            statusMessage.value = null
                            // This class never sets isLoading back to false, so after one tap the
                            // button stays disabled until the caller clears the flag.
                            isLoading.value = true
                            // onAuthenticated runs inside the launched coroutine, after the banner
                            // is cleared and the loading flag is set.
                            onAuthenticated(email.value, password.value)
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !isLoading.value && email.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = YataCrimson
                )
            ) {
                // The label reads the same isLoading and mode state as the button, so it
                // recomposes along with them. The button is enabled only when nothing is loading
                // and the email contains a non-space character. For example, an email of "  "
                // disables it, while "a" with an empty password enables it.
                with(AuthButtonLabel(isLoading, mode)) { Content() }
            }

            Spacer(Modifier.height(12.dp))

            // ── Mode switching row ──────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The else branch covers "verify" and any other mode value, offering resend and a
                // way back to sign in. Each mode link clears statusMessage so that a stale banner
                // from the previous mode does not carry over.
                when (mode.value) {
                    "login" -> {
                        // Create account link
                        TextButton(onClick = {
                            mode.value = "register"; statusMessage.value = null
                        }) {
                            Text("Create account")
                        }
                        // Verify email link
                        TextButton(onClick = {
                            mode.value = "verify"; statusMessage.value = null
                        }) {
                            Text("Verify email")
                        }
                    }
                    "register" -> {
                        TextButton(onClick = {
                            mode.value = "login"; statusMessage.value = null
                        }) {
                            Text("Sign in")
                        }
                    }
                    else -> {
                        // Resend code
                        TextButton(onClick = {
                            scope.launch {
                                // This link sets neither isLoading nor the mode.
                                try {
                                    // The code is resent to whatever email is typed at that
                                    // moment. On failure, the banner shows the text that
                                    // cleanError derives from the exception, and isError makes it
                                    // render in crimson.
                                    client.resendCode(email.value)
                                    statusMessage.value = "Verification code sent"
                                    isError.value = false
                                } catch (e: Exception) {
                                    statusMessage.value = cleanError(e)
                                    isError.value = true
                                }
                            }
                        }) {
                            Text("Resend code")
                        }
                        TextButton(onClick = {
                            mode.value = "login"; statusMessage.value = null
                        }) {
                            Text("Sign in")
                        }
                    }
                }
            }

            // ── Pending share notice ────────────────────────────────
            if (pendingImport) {
                // pendingImport is fixed at construction, so this notice either shows or stays
                // hidden for the whole life of this object.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "📥 A shared Yata list is waiting. Sign in to load it.",
                    color = YataGold,
                    fontSize = 12.sp
                )
            }

            // ── Version label ───────────────────────────────────────
            Spacer(Modifier.height(10.dp))
            // The version text is built on each composition by passing the current Context to
            // appVersionLabel.
            Text(
                text = "Yata Reader " + appVersionLabel(LocalContext.current),
                color = YataTextSecondary,
                fontSize = 11.sp
            )
        }
    }
}
