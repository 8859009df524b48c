package com.eldalix.app

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.stub.ApiStubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.android.controller.ActivityController
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The API stub server, one per Robolectric sandbox. The app's API setting points at it before
 * anything touches ApiClient, which reads it once.
 */
object Stub {
    val server: ApiStubServer by lazy {
        // The stub.data property overrides the data file; the fallback path is relative to the
        // working directory.
        ApiStubServer(File(System.getProperty("stub.data") ?: "stubs/api/catalog.json")).start().also {
            // Set inside the lazy block, so the property exists before anyone gets the server
            // back.
            System.setProperty("fsz.api.base", it.baseUrl)
        }
    }
}

/**
 * Statics outlive a test while Robolectric gives each test a new Application and main looper:
 * the view-model factory singleton would hand earlier tests' Application to new view models, and
 * Compose's main dispatcher keeps the old Choreographer (robolectric#7055), so a later test never
 * gets idle. Drop the one and point the other at this test's Choreographer, re-posting what was
 * left queued.
 */
fun freshStatics() {
    // With _instance null, the next request builds a factory around this test's Application.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
    // Cleared so the next dispatch schedules a fresh callback instead of waiting on the old
    // Choreographer.
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    // An empty task makes the dispatcher schedule on the new Choreographer, which then runs what
    // was left queued.
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

/** Starts the stub (once) and MainActivity, the way a user opens the app. */
fun launchApp(): ActivityController<MainActivity> {
    // Touching the lazy server starts it and sets the API base before MainActivity exists.
    Stub.server
    // Must run before buildActivity, whose view models and Compose use these statics.
    freshStatics()
    // setup() drives the activity through create, start and resume.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Forgets a stored session, so a test starts logged out. */
fun signOut() = runBlocking { TokenStore(ApplicationProvider.getApplicationContext()).clearToken() }

/** Waits (real time: the app talks to the stub over HTTP) until a node with this text shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
