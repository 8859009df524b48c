package com.eldalix.app.ui.chat

import androidx.compose.runtime.Composable
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun ChatScreen(vm: ChatViewModel) {}
