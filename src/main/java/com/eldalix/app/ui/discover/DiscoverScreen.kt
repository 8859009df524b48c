package com.eldalix.app.ui.discover

import androidx.compose.runtime.Composable
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun DiscoverScreen(vm: DiscoverViewModel, onCategory: (MoodCategory) -> Unit) {}
