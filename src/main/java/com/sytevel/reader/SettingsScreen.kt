package com.sytevel.reader

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.data.OfflineMangaStore
import com.sytevel.reader.i18n.LocalYataStrings

/** Settings: the account and its log-out button. */
@Composable
internal fun SettingsScreen(store: OfflineMangaStore, onLoggedOut: () -> Unit) {
    val strings = LocalYataStrings.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(strings.settingsTitle, color = YataTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(strings.accountAndCloudSync, color = YataGold, fontWeight = FontWeight.Bold)
        Text(String.format(strings.signedInAsFormat, store.getUserEmail()), color = YataTextPrimary, fontSize = 13.sp)
        Text(strings.privacyNote, color = YataTextSecondary, fontSize = 12.sp)
        OutlinedButton(
            onClick = onLoggedOut,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Color(0xFFFF8A8A).copy(alpha = 0.6f)),
        ) { with(LogOutButtonContent(strings)) { invoke() } }
    }
}
