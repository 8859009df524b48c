package com.eldalix.app.updater

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldalix.app.ui.common.AppUpdateDialog

/** The update offer, and in its place the download progress, the hand-off or the failure. */
@Composable
fun UpdatePrompt(vm: UpdateViewModel = viewModel()) {
    val update by vm.update.collectAsState()
    val download by vm.download.collectAsState()
    if (update == null) return
    when (val state = download) {
        null -> AppUpdateDialog(onDismiss = vm::dismiss, onUpdateClick = vm::startUpdate)
        is UpdateDownloadState.Downloading -> AlertDialog(
            // A running download cannot be dismissed: nothing would stop it.
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Downloading update") },
            text = {
                Column {
                    if (state.totalBytes > 0) {
                        LinearProgressIndicator(progress = { state.percent / 100f }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("${state.percent}% · ${state.downloadedBytes / 1024} KB")
                }
            }
        )
        else -> AlertDialog(
            onDismissRequest = vm::dismiss,
            confirmButton = { TextButton(onClick = vm::dismiss) { Text("Close") } },
            title = { Text(if (state is UpdateDownloadState.Failed) "Update failed" else "Installing update") },
            text = {
                Text(if (state is UpdateDownloadState.Failed) state.message else "Follow the installer to finish the update.")
            }
        )
    }
}
