/*
 * Is the support tab, with three modes held in `mode`. An empty mode shows only the two buttons,
 * "open" shows the ticket form, and "mine" shows the user's tickets. Every server call goes
 * through `call`, which clears `status`, launches the work in the screen's coroutine scope and
 * shows any exception in `status`. Reply drafts are kept per ticket id in a state map.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sytevel.reader.api.UserTicket
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.i18n.LocalYataStrings
import kotlinx.coroutines.launch

/** Support: open a ticket (a category as its summary and a description), list my tickets, reply. */
@Composable
internal fun SupportScreen(apiClient: YataApiClient, token: String) {
    val strings = LocalYataStrings.current
    val scope = rememberCoroutineScope()
    // Built from the localized strings. The chosen text itself is sent as the ticket's summary;
    // the tests read it back as "#1 🐛 Bug Report".
    val categories = listOf(strings.categoryBug, strings.categoryFeature, strings.categorySource, strings.categoryOther)
    // Empty at start, so neither the form nor the list shows until a button is tapped.
    var mode by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(categories[0]) }
    var description by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var tickets by remember { mutableStateOf<List<UserTicket>>(emptyList()) }
    // Keyed by ticket id, so each card keeps its own draft. Being a state map, each keystroke
    // recomposes the card.
    val replies = remember { mutableStateMapOf<String, String>() }

    // Steps that finished before an exception stay done; only the `status` text reports the
    // failure.
    fun call(block: suspend () -> Unit) {
        status = null
        scope.launch { try { block() } catch (e: Exception) { status = cleanError(e) } }
    }
    // Replaces the whole list with the server's copy.
    val loadTickets = { call { tickets = apiClient.getMyTickets(token) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(strings.supportHelpDesk, color = YataTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(strings.feedbackHint, color = YataTextSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { mode = "open" }, colors = ButtonDefaults.buttonColors(containerColor = YataCrimson)) {
                with(OpenTicketButtonContent(strings)) { invoke() }
            }
            // The list is fetched again each time "My Tickets" is tapped.
            OutlinedButton(onClick = { mode = "mine"; loadTickets() }) { with(MyTicketsButtonContent(strings)) { invoke() } }
        }
        status?.let { Text(it, color = YataGold, fontSize = 12.sp) }
        if (mode == "open") {
            Text(strings.feedbackCategory, color = YataGold, fontWeight = FontWeight.Bold)
            categories.forEach { c -> FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) }) }
            OutlinedTextField(
                value = description, onValueChange = { description = it },
                label = { Text(strings.feedbackLabel) }, placeholder = { Text(strings.feedbackPlaceholder) },
                modifier = Modifier.fillMaxWidth(), minLines = 3,
            )
            // The description is cleared only after `createTicket` returns, so text typed before a
            // failed submit is kept. The category stays selected.
            Button(
                onClick = {
                    call {
                        apiClient.createTicket(token, category, description)
                        description = ""
                        status = strings.feedbackThanks
                    }
                },
                enabled = description.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(strings.submitFeedback) }
        }
        if (mode == "mine") {
            tickets.forEach { t ->
                Card(colors = CardDefaults.cardColors(containerColor = YataCardBg), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("#${t.ticketNumber} ${t.issueSummary}", color = YataTextPrimary, fontWeight = FontWeight.Bold)
                        Text("${t.status} • ${t.createdAt}", color = YataGold, fontSize = 11.sp)
                        Text(t.issueDescription, color = YataTextSecondary, fontSize = 12.sp)
                        t.messages.forEach { m -> Text("${m.senderType}: ${m.message}", color = YataTextPrimary, fontSize = 12.sp) }
                        OutlinedTextField(
                            value = replies[t.id].orEmpty(), onValueChange = { replies[t.id] = it },
                            label = { Text("Reply") }, modifier = Modifier.fillMaxWidth(),
                        )
                        // The reply is sent first, then its draft is removed, then the list is
                        // fetched. If only the fetch fails, the reply is already sent and the
                        // draft gone. If the send fails, the draft is kept.
                        Button(
                            onClick = { call { apiClient.replyToTicket(token, t.id, replies[t.id].orEmpty()); replies.remove(t.id); tickets = apiClient.getMyTickets(token) } },
                            enabled = !replies[t.id].isNullOrBlank(),
                        ) { Text("Send") }
                    }
                }
            }
        }
    }
}
