package com.eldalix.app.ui.mylist

import androidx.compose.runtime.Composable
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun MyListScreen(viewModel: MyListViewModel, navigate: (String) -> Unit) {}
