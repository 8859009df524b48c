/*
 * Sends a link either to the system DownloadManager or to an external viewer app.
 * beginDownloadOrOpen is the entry point: it rejects blank input, routes Telegram links and
 * non-HTTP(S) schemes to openExternalUrl, and passes only URLs holding a media or archive marker
 * to beginDownload. beginDownload sanitizes a file name and tries the public Downloads folder,
 * then the app's own external files folder. If the download service is missing or both enqueues
 * fail, it opens the URL instead, and each outcome is reported with a short Toast.
 */
package com.eldalix.app.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast
import java.net.URLDecoder
import java.util.Locale

object DownloadOpener {
    private val directMarkers = listOf(
        ".m3u8",
        "application/vnd.apple.mpegurl",
        "application/x-mpegurl",
        "mpegurl",
        ".mp4",
        ".mkv",
        ".avi",
        ".mov",
        ".webm",
        ".zip",
        ".rar",
        ".7z",
    )

    /**
     * Plain substring tests on the lowercased URL, so a t.me/ or telegram.me/ segment matches
     * wherever it appears.
     */
    fun isTelegramMessageLink(url: String): Boolean {
        val u = url.lowercase(Locale.US)
        return u.startsWith("tg://") ||
            u.contains("t.me/") ||
            u.contains("telegram.me/")
    }

    fun isDirectMediaDownloadUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.US)
        // Decoding catches percent-encoded markers, so "%2em3u8" becomes ".m3u8"; a malformed
        // escape throws, and then only the lowercased form is checked.
        val decoded = runCatching { URLDecoder.decode(lower, "UTF-8") }.getOrDefault(lower)
        return directMarkers.any { marker -> lower.contains(marker) || decoded.contains(marker) }
    }

    fun sanitizeFileName(raw: String): String {
        // Example: "my video:1" becomes "my video_1", then "my_video_1", then "my_video_1.mp4";
        // the 120-character cut happens before the extension is appended.
        var file = raw.replace(Regex("[\\\\/:*?\"<>|]+"), "_").replace(Regex("\\s+"), "_")
        if (file.length > 120) file = file.take(120)
        if (!file.contains(".")) file += ".mp4"
        return file
    }

    fun openExternalUrl(context: Context, rawUrl: String) {
        val url = rawUrl.trim()
        if (url.isEmpty()) {
            Toast.makeText(context, "Link is not available.", Toast.LENGTH_SHORT).show()
            return
        }
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK is required when the context is not an Activity, such as an application
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }.onFailure {
            Toast.makeText(context, "Cannot open link.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun beginDownload(context: Context, targetUrl: String, fileName: String) {
        runCatching {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm == null) {
                openExternalUrl(context, targetUrl)
                // runCatching is inline, so this returns from beginDownload itself and skips the
                // toast below.
                return
            }
            val safeName = sanitizeFileName(
                fileName.ifBlank { URLUtil.guessFileName(targetUrl, null, null) ?: "fsz_video.mp4" },
            )
            val request = DownloadManager.Request(Uri.parse(targetUrl)).apply {
                setTitle(safeName)
                setDescription("EldaLix download")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                addRequestHeader("User-Agent", "EldaLix Android Native")
            }
            runCatching {
                // This sits in its own runCatching, so a failure here or in enqueue triggers the
                // app-folder retry rather than the outer external-open fallback.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "EldaLix/$safeName")
                dm.enqueue(request)
            }.onFailure {
                // Public Downloads not writable: save into the app's own external files dir instead
                val fallback = DownloadManager.Request(Uri.parse(targetUrl)).apply {
                    setTitle(safeName)
                    setDescription("EldaLix download")
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    addRequestHeader("User-Agent", "EldaLix Android Native")
                    setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, safeName)
                }
                dm.enqueue(fallback)
            }
            Toast.makeText(
                context,
                "Download started. Check notification panel / Downloads.",
                Toast.LENGTH_SHORT,
            ).show()
        }.onFailure {
            // Reached when the fallback enqueue also throws or any earlier step fails; the link is
            // then handed to another app.
            openExternalUrl(context, targetUrl)
        }
    }

    fun beginDownloadOrOpen(context: Context, targetUrl: String, fileName: String) {
        val u = targetUrl.trim()
        if (u.isEmpty()) {
            Toast.makeText(context, "Download link is not available.", Toast.LENGTH_SHORT).show()
            return
        }
        if (isTelegramMessageLink(u)) {
            openExternalUrl(context, u)
            return
        }
        // DownloadManager accepts only HTTP and HTTPS URIs, so other schemes are opened
        // externally.
        val httpish = u.startsWith("http://") || u.startsWith("https://")
        if (!httpish) {
            openExternalUrl(context, u)
            return
        }
        if (isDirectMediaDownloadUrl(u)) {
            beginDownload(context, u, fileName)
        } else {
            openExternalUrl(context, u)
        }
    }
}
