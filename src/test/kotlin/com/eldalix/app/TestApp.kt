package com.eldalix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.stub.ApiStubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The API stub server, one per Robolectric sandbox. The app's API setting points at it before
 * anything touches ApiClient, which reads it once.
 */
object Stub {
    val server: ApiStubServer by lazy {
        ApiStubServer(File(System.getProperty("stub.data") ?: "stubs/api/catalog.json")).start().also {
            System.setProperty("fsz.api.base", it.baseUrl)
        }
    }
}

/** Starts the stub (once) and MainActivity, the way a user opens the app. */
fun launchApp(): ActivityController<MainActivity> {
    Stub.server
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Forgets a stored session, so a test starts logged out. */
fun signOut() = runBlocking { TokenStore(ApplicationProvider.getApplicationContext()).clearToken() }

/** Waits (real time: the app talks to the stub over HTTP) until a node with this text shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
