package com.eldalix.app.ui.detail

import androidx.compose.runtime.Composable
import com.eldalix.app.data.model.DownloadLink
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun DetailScreen(viewModel: DetailViewModel, onBack: () -> Unit, onPlay: (String, String) -> Unit, onOpenUrl: (String) -> Unit, onSearchGenre: (String) -> Unit, onDownload: (String, String, String, DownloadLink) -> Unit) {}
