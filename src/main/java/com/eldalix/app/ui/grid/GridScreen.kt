package com.eldalix.app.ui.grid

import androidx.compose.runtime.Composable
import com.eldalix.app.data.model.MediaItem
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun GridScreen(viewModel: GridViewModel, onOpenDetail: (MediaItem) -> Unit, onOpenWebView: (String) -> Unit) {}
