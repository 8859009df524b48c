package com.eldalix.app.ui.search

import androidx.compose.runtime.Composable
import com.eldalix.app.data.model.MediaItem
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun SearchScreen(vm: SearchViewModel, onOpen: (MediaItem) -> Unit) {}
