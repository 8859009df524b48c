/*
 * Support chat screen. When the view model reports the user as logged out, it shows only a login
 * hint. Otherwise it shows a header with a status line and a refresh button, the message list, and
 * a composer. Bubbles are placed and coloured by sender role, and the list jumps to the newest
 * message whenever the message count changes. Sending hands the text to the view model and clears
 * the field straight away.
 */
package com.eldalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldalix.app.ui.theme.LocalFszColors

@Composable
fun ChatScreen(vm: ChatViewModel) {
    val state by vm.uiState.collectAsState()
    val colors = LocalFszColors.current
    val onText = MaterialTheme.colorScheme.onBackground
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (!state.loggedIn) {
            Text(
                "Log in from the Profile tab to chat with the admin.",
                color = colors.muted,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
            // Ends the Box content early, so the composer, list and scroll effect are never
            // composed while logged out.
            return@Box
        }
        // The draft is saved across rotation, but only exists while logged in, since it sits after
        // the early return.
        var text by rememberSaveable { mutableStateOf("") }
        val listState = rememberLazyListState()
        // New messages (sent, or fetched by a poll) bring the newest one into view.
        LaunchedEffect(state.messages.size) {
            // Keyed on the count alone, so the list scrolls only when messages are added or
            // removed, not when existing ones change. scrollToItem jumps without animation.
            if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
        }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Support chat", style = MaterialTheme.typography.titleLarge, color = onText)
                    // Status line supplied by the view model, shown muted under the title.
                    Text(state.statusText, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                }
                // Asks the view model to reload the messages on demand.
                IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = onText) }
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Any senderRole other than "admin" is drawn as the user's own message, on the
                // right in a red bubble.
                items(state.messages) { msg ->
                    val fromAdmin = msg.senderRole == "admin"
                    // Admin messages sit on the left, the user's own on the right.
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (fromAdmin) Alignment.CenterStart else Alignment.CenterEnd) {
                        // Width is capped at 280dp so long messages wrap. The user's own text is
                        // white for contrast on the red bubble.
                        Text(
                            msg.message,
                            color = if (fromAdmin) onText else Color.White,
                            modifier = Modifier.widthIn(max = 280.dp)
                                .background(if (fromAdmin) colors.panel else colors.red, RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Type a message") })
                // The field is cleared right after the call, not after the send completes. The
                // button is disabled only while isSending is true.
                Button(onClick = { vm.sendMessage(text); text = "" }, enabled = !state.isSending) { Text("Send") }
            }
        }
    }
}
