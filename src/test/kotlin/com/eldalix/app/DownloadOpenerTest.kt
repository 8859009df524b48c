/*
 * Checks DownloadOpener's link rules, its file-name cleanup, and its choice between queueing a
 * DownloadManager request and handing a link to the system with ACTION_VIEW. Robolectric shadows
 * of DownloadManager and the application record both outcomes.
 */
package com.eldalix.app

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.util.DownloadOpener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadOpenerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun linkRulesAndFileNames() {
        // The tg scheme matches in upper case too.
        assertTrue(DownloadOpener.isTelegramMessageLink("TG://resolve?domain=x"))
        assertTrue(DownloadOpener.isTelegramMessageLink("https://t.me/channel/5"))
        assertFalse(DownloadOpener.isTelegramMessageLink("https://cdn.test/a.mp4"))

        // A media extension counts even inside an encoded query value, and extensions match in any
        // case.
        assertTrue(DownloadOpener.isDirectMediaDownloadUrl("https://cdn.test/get?f=Film%2EMKV"))
        assertTrue(DownloadOpener.isDirectMediaDownloadUrl("https://cdn.test/pack.ZIP"))
        assertFalse(DownloadOpener.isDirectMediaDownloadUrl("https://files.test/view/123"))

        // Spaces become underscores and .mp4 is added when the name has no extension.
        assertEquals("My_Movie_1080p.mp4", DownloadOpener.sanitizeFileName("My Movie 1080p"))
        // A run of unsafe characters becomes one underscore, and an existing extension is kept.
        assertEquals("a_b_c.mkv", DownloadOpener.sanitizeFileName("a/b:*c.mkv"))
        // A 200-character name is shortened to 124 characters.
        assertEquals(124, DownloadOpener.sanitizeFileName("x".repeat(200)).length)
    }

    @Test
    fun directLinksDownloadAndOthersOpenOutside() {
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val shadowApp = shadowOf(app)

        DownloadOpener.beginDownloadOrOpen(app, "https://cdn.test/files/film.mp4", "Film 1080p")
        assertEquals(1, dm.requestCount)
        // Queueing a download starts no activity.
        assertNull(shadowApp.nextStartedActivity)

        // Telegram, non-http and non-media pages are handed to the system instead.
        for (url in listOf("https://t.me/c/1", "magnet:?xt=1", "https://files.test/view/123")) {
            DownloadOpener.beginDownloadOrOpen(app, url, "x")
            val intent = shadowApp.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // None of the three links added a download request.
        assertEquals(1, dm.requestCount)
    }
}
