/*
 * Sealed set of states for an update download: progress with byte counts, the installing step, or
 * a failure message.
 */
package com.eldalix.app.updater

sealed interface UpdateDownloadState {
    data class Downloading(
        val percent: Int,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : UpdateDownloadState

    data object Installing : UpdateDownloadState

    data class Failed(val message: String) : UpdateDownloadState
}
