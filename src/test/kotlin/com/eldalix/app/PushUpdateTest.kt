/*
 * Covers the push service and the updater. FszFirebaseMessagingService is built by Robolectric and
 * its callbacks are called directly. The results are then checked in the stub server's recorded
 * push subscriptions and heartbeats and in the shadow NotificationManager. Update tests set the
 * version the stub advertises, launch the app, and follow the dialog through download and the
 * installer intent, or through failure. Tests that change the update info or the login put back
 * version 1 and the logged-out state in finally, so later tests start from there.
 */
package com.eldalix.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.device.DeviceIdStore
import com.eldalix.app.push.FszFirebaseMessagingService
import com.eldalix.app.updater.UpdateDownloadState
import com.eldalix.app.updater.UpdateViewModel
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 200 KiB = 204 800 bytes: the size the download must report and deliver.
 */
private const val STUB_APK_SIZE = 200 * 1024L

@RunWith(RobolectricTestRunner::class)
class PushUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Reads the app's device id so it can be matched with what the stub recorded.
     */
    private fun deviceId() = runBlocking { DeviceIdStore(app).get() }
    /**
     * create() runs onCreate, so each call gives a new service ready to use.
     */
    private fun service() = Robolectric.buildService(FszFirebaseMessagingService::class.java).create().get()

    @Test
    fun newTokenRegistersDeviceWithLoginState() {
        Stub.server
        signOut()
        // With no session token stored, the subscription must be marked logged out.
        service().onNewToken("push-token-out")
        val out = Stub.server.pushSubscriptions.single { it.token == "push-token-out" }
        assertEquals(deviceId(), out.deviceId)
        assertEquals(false, out.loggedIn)
        try {
            // A saved token makes the next registration count as logged in.
            runBlocking { TokenStore(app).saveToken("session-token") }
            service().onNewToken("push-token-in")
            // The stub keeps one subscription per device: the new token replaces the old one.
            assertEquals(listOf(true), Stub.server.pushSubscriptions.filter { it.deviceId == deviceId() }.map { it.loggedIn })
        } finally {
            signOut()
        }
    }

    @Test
    fun messagesPostNotificationsOnAppChannel() {
        val manager = app.getSystemService(Application.NOTIFICATION_SERVICE) as NotificationManager
        // FszApplication made the channel at start.
        assertNotNull(manager.getNotificationChannel(FszFirebaseMessagingService.CHANNEL_ID))
        val service = service()
        // The gcm.notification keys make this a notification message, while the second message
        // carries its title and body only as data. Both must produce the same kind of
        // notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.notification.e", "1")
            putString("gcm.notification.title", "New: Moonfall Express")
            putString("gcm.notification.body", "Now streaming in 1080p.")
        }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "Data title")
            putString("body", "Data body")
        }))
        val posted = shadowOf(manager).allNotifications
        // Exactly one notification per message.
        assertEquals(2, posted.size)
        for ((title, body) in listOf("New: Moonfall Express" to "Now streaming in 1080p.", "Data title" to "Data body")) {
            val n = posted.single { it.extras.getString(Notification.EXTRA_TITLE) == title }
            assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(FszFirebaseMessagingService.CHANNEL_ID, n.channelId)
            // Tapping either notification opens MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        }
    }

    @Test
    fun startPostsHeartbeatAndSameVersionShowsNoDialog() {
        // Advertises version 1, which the test expects to count as no update.
        Stub.server.setUpdateInfo(1, "1.0")
        launchApp()
        val id = deviceId()
        // The heartbeat is posted at start and recorded under this device id.
        compose.waitUntil(15_000) { Stub.server.heartbeats.containsKey(id) }
        compose.waitForText("Profile")
        compose.waitForIdle()
        compose.onNodeWithText("Update Available").assertDoesNotExist()
    }

    @Test
    fun newerUpdateDownloadsAndStartsInstaller() {
        Stub.server.setUpdateInfo(2, "1.1")
        try {
            val activity = launchApp().get()
            compose.waitForText("Update Available")
            // Unconfined collects every value as it is set, so no progress step is conflated away.
            val seen = CopyOnWriteArrayList<UpdateDownloadState>()
            val vm = ViewModelProvider(activity)[UpdateViewModel::class.java]
            val job = CoroutineScope(Dispatchers.Unconfined).launch { vm.download.collect { it?.let(seen::add) } }
            // Clears earlier activity starts, so nextStartedActivity below is the installer
            // intent.
            shadowOf(app).clearNextStartedActivities()
            compose.onNodeWithText("Update Now").performClick()
            compose.waitForText("Installing update")
            job.cancel()

            val downloading = seen.filterIsInstance<UpdateDownloadState.Downloading>()
            // Percent never goes down: the list equals its own sorted copy.
            assertEquals(downloading.map { it.percent }.sorted(), downloading.map { it.percent })
            // The last progress step is 100 %, with the downloaded bytes equal to the total.
            assertEquals(UpdateDownloadState.Downloading(100, STUB_APK_SIZE, STUB_APK_SIZE), downloading.last())
            assertEquals(UpdateDownloadState.Installing, seen.last())

            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content", intent.data?.scheme)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reads the file through the content URI, as the installer would with the granted read
            // permission.
            val bytes = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
            assertEquals(STUB_APK_SIZE, bytes.size.toLong())
            // An APK is a ZIP archive, whose bytes start with "PK".
            assertEquals("PK", String(bytes, 0, 2))
        } finally {
            // Puts back version 1, so later tests do not see the dialog.
            Stub.server.setUpdateInfo(1, "1.0")
        }
    }

    @Test
    fun laterDismissesAndFailedDownloadShowsInDialogPlace() {
        // The download URL points at a path the stub does not serve, so the download fails with
        // 404.
        Stub.server.setUpdateInfo(2, "1.1", "${Stub.server.baseUrl}/missing.apk")
        try {
            launchApp()
            compose.waitForText("Update Available")
            // Later hides the dialog only for this launch; the next launch shows it again.
            compose.onNodeWithText("Later").performClick()
            compose.onNodeWithText("Update Available").assertDoesNotExist()

            launchApp()
            compose.waitForText("Update Available")
            shadowOf(app).clearNextStartedActivities()
            compose.onNodeWithText("Update Now").performClick()
            compose.waitForText("Update failed")
            compose.onNodeWithText("404", substring = true).assertExists()
            compose.onNodeWithText("Update Available").assertDoesNotExist()
            // A failed download must not start the installer.
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            Stub.server.setUpdateInfo(1, "1.0")
        }
    }
}
