package com.eldalix.app.ui.download

import androidx.compose.runtime.Composable
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun DownloadGateScreen(viewModel: DownloadGateViewModel, onBack: () -> Unit) {}
