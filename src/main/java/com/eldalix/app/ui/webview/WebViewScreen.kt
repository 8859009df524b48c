package com.eldalix.app.ui.webview

import androidx.compose.runtime.Composable
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun WebViewScreen(url: String, onBack: () -> Unit) {}
