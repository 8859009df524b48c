package com.eldalix.app.ui.player

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun CustomVideoPlayerScreen(title: String, url: String, onClose: () -> Unit) {}

@Composable
internal fun AutoQualityLabel(selected: MutableState<String>) {}

@Composable
internal fun QualityItemLabel(label: String, selected: MutableState<String>) {}

internal fun Activity.exitImmersiveMode() {}
