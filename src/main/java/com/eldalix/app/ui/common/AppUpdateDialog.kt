/*
 * Shows a Material 3 alert offering an app update and leaves both outcomes to the caller. It keeps
 * no visibility state, so the caller closes it by no longer composing it.
 */
package com.eldalix.app.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * App update dialog
 * Shows when a new version is available
 */
@Composable
fun AppUpdateDialog(
    onDismiss: () -> Unit,
    onUpdateClick: () -> Unit
) {
    // Back presses and taps outside go to the same onDismiss as "Later", so both ways of
    // dismissing act the same.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onUpdateClick) {
                // Clicking only calls onUpdateClick and does not close the dialog.
                Text(text = "Update Now")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "Later")
            }
        },
        title = {
            Text(text = "Update Available")
        },
        text = {
            Text(
                text = "A new version of Film Subzone is available. Please update to get the latest features and improvements."
            )
        }
    )
}
