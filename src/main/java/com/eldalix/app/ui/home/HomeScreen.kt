package com.eldalix.app.ui.home

import androidx.compose.runtime.Composable
import com.eldalix.app.data.model.MediaItem
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun HomeScreen(vm: HomeViewModel, onOpen: (MediaItem) -> Unit, onAnnouncements: () -> Unit, onWebView: (String) -> Unit, onResume: () -> Unit) {}
