/*
 * Drives the launched app through Compose against the stub server and checks four things: the
 * bottom bar and its tab routes, the maintenance screen, keeping the last site config when the
 * server fails, and hiding the ad banner for an ad-free account. SiteConfigManager and
 * AccessManager hold process-wide state. Tests that change the server's config or the login
 * restore both in finally blocks and refresh again, so later tests in the same process see the
 * normal state.
 */
package com.eldalix.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.data.access.AccessManager
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.model.LoginRequest
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.startapp.sdk.ads.banner.Banner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsBottomBarAndTabsOpenTheirRoutes() {
        launchApp()
        compose.waitForText("Discover")
        for (label in listOf("Home", "Movies", "TV Shows", "Discover", "Search", "Profile")) {
            // onFirst is used because a label may match more than one node; only the first match
            // has to be displayed.
            compose.onAllNodesWithText(label).onFirst().assertIsDisplayed()
        }
        compose.onNodeWithText("Discover").performClick()
        compose.waitForText("Thriller Night")
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("Latest Movies")
    }

    @Test
    fun maintenanceModeShowsItsNoticeInsteadOfTheApp() {
        // Evaluated only for its side effect, before ApiClient makes its first call.
        Stub.server
        // The stub's current config is the base, so only the three maintenance fields differ from
        // what the other tests see.
        val original = runBlocking { ApiClient.service.getSiteConfig() }.config!!
        try {
            Stub.server.setSiteConfig(
                ApiClient.json.encodeToString(
                    com.eldalix.app.data.model.SiteConfig.serializer(),
                    original.copy(maintenanceMode = true, maintenanceTitle = "Back soon", maintenanceMessage = "Upgrading servers")
                )
            )
            launchApp()
            // The config is fetched once per process; fetch again for this test's config.
            runBlocking { SiteConfigManager.refreshFromServer() }
            compose.waitForText("Upgrading servers")
            compose.onNodeWithText("Back soon").assertIsDisplayed()
            // No "Discover" node at all means the bottom bar is not composed while maintenance
            // mode is on.
            assertEquals(0, compose.onAllNodesWithText("Discover").fetchSemanticsNodes().size)
        } finally {
            // Resetting the stub alone is not enough: the manager keeps the maintenance config
            // until it fetches again.
            Stub.server.reset()
            runBlocking { SiteConfigManager.refreshFromServer() }
        }
    }

    @Test
    fun siteConfigKeepsTheLastConfigWhenTheServerFails() {
        launchApp()
        // Waits until the manager is ready, so the comparison starts from a fetched config.
        compose.waitUntil(15_000) { SiteConfigManager.isReady.value }
        val before = SiteConfigManager.config.value
        Stub.server.down = true
        try {
            runBlocking { SiteConfigManager.refreshFromServer() }
            // The config is compared by equals, so any field the failed refresh changed would fail
            // here.
            assertEquals(before, SiteConfigManager.config.value)
            assertTrue(SiteConfigManager.isReady.value)
        } finally {
            Stub.server.down = false
        }
    }

    @Test
    fun onlyAnAdFreeAccountHidesTheBanner() {
        val activity = launchApp().get()
        compose.waitForText("Discover")
        val tokens = TokenStore(ApplicationProvider.getApplicationContext())
        fun loginAs(email: String, password: String) = runBlocking {
            // Each login overwrites the stored token, and the refresh makes adFree follow the
            // newly stored account.
            tokens.saveToken(ApiClient.service.login(LoginRequest(email, password)).token!!)
            AccessManager.refresh()
        }
        try {
            loginAs("demo@example.test", "demopass1")
            assertFalse(AccessManager.adFree.value)
            loginAs("vip@example.test", "vippass1")
            assertTrue(AccessManager.adFree.value)
            compose.waitForIdle()
            // waitForIdle first, so the recomposition after adFree turned true has had its chance
            // to remove the banner view.
            assertFalse(activity.window.decorView.hasBanner())
        } finally {
            signOut()
            runBlocking { AccessManager.refresh() }
        }
        // After signing out, the banner must come back in the same activity without a relaunch.
        assertFalse(AccessManager.adFree.value)
        compose.waitForIdle()
        assertTrue(activity.window.decorView.hasBanner())
    }

    /**
     * Depth-first search of the view tree: true if this view or any descendant is a Banner.
     */
    private fun View.hasBanner(): Boolean =
        this is Banner || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasBanner() })
}
