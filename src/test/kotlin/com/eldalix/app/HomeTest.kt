/*
 * Exercises Home under Robolectric against the stub server: catalog rows and where their cards
 * lead, the error and retry path, the announcements bell with its unread badge, and the
 * home-screen widget fed by Home's cache. Navigation is checked without the NavController:
 * topRouteArgs digs the back stack out of the activity's saved state and returns the top entry's
 * arguments, which assertDetail and assertWeb compare with the expected route. back pops through
 * the activity's back dispatcher and waits for Compose to settle.
 */
package com.eldalix.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.ui.announcements.AnnouncementsUnread
import com.eldalix.app.widget.LatestReleasesWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The bell is matched by content description; its badge count is checked as its text.
     */
    private val bell = hasContentDescription("Announcements")

    @Test
    fun homeShowsCatalogAndOpensDetailAndPromo() {
        val activity = launchApp().get()
        compose.waitForText("Latest TV Shows")
        compose.onNodeWithText("Latest Movies").assertExists()
        compose.onNodeWithText("All Latest").assertExists()

        // The featured item (newest movie) comes first in the tree, before its row card.
        compose.onAllNodesWithText("Moonfall Express").onFirst().performClick()
        assertDetail(activity, "movie", "m1")
        back(activity)

        // The newest show is the first card of the TV row; bringing the next heading into view
        // scrolls that row on screen.
        compose.onNodeWithText("All Latest").performScrollTo()
        compose.onAllNodesWithText("Dead Signal Files").onFirst().performClick()
        assertDetail(activity, "tv", "t5")
        back(activity)

        compose.onNodeWithText("Go ad-free").assertExists()
        // performScrollTo brings the button on screen before the click.
        compose.onNodeWithText("See plans").performScrollTo().performClick()
        // The promo link opens the in-app web destination, checked through its url argument.
        assertWeb(activity, "https://eldalix.example.test/plans")
    }

    @Test
    fun unreachableServerShowsErrorAndRetryLoads() {
        // Down before launch, so the very first Home load fails.
        Stub.server.down = true
        try {
            launchApp()
            compose.waitForText("Try again")
            // The error message carries the 503 status.
            compose.onNodeWithText("503", substring = true).assertExists()
            compose.onNodeWithText("Latest Movies").assertDoesNotExist()
            // Brought back up before the retry so the retried load succeeds; finally still resets
            // it if an assertion fails first.
            Stub.server.down = false
            compose.onNodeWithText("Try again").performClick()
            compose.waitForText("Latest Movies")
        } finally {
            Stub.server.down = false
        }
    }

    @Test
    fun newAnnouncementRaisesBadgeAndOpeningThemClearsItAndFollowsLinks() {
        // Added before launch, so Home's first load finds an announcement not yet seen and the
        // badge shows 1.
        Stub.server.addAnnouncement(
            """{"_id":"home-new-1","category":"release","entityType":"movie","entityId":"m10","title":"Out now: Seoul Runner"}""",
        )
        val activity = launchApp().get()
        compose.waitUntil(15_000) { compose.onAllNodes(bell and hasText("1")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(bell).performClick()
        compose.waitForText("Out now: Seoul Runner")
        // The key HomeViewModel compares on its next load: the newest item's dedupKey (its id).
        val prefs = activity.getSharedPreferences("fsz_native", Context.MODE_PRIVATE)
        assertEquals("home-new-1", prefs.getString("last_seen_announcement", null))
        // Opening the list also zeroes the shared unread count.
        assertEquals(0, AnnouncementsUnread.count.value)

        compose.onNodeWithText("Out now: Seoul Runner").performClick()
        assertDetail(activity, "movie", "m10")
        back(activity)

        // The seeded announcement with only a URL is the oldest one, at the end of the list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Welcome to the new app"))
        compose.onNodeWithText("Welcome to the new app").performClick()
        assertWeb(activity, "https://eldalix.example.test/news/new-app")
        // Two backs: the first leaves the web page, the second leaves the announcements list for
        // Home.
        back(activity)
        back(activity)
        compose.waitForText("Latest Movies")
        // Back on Home, the bell no longer shows a count of 1.
        compose.onNode(bell).assert(!hasText("1"))
    }

    @Test
    fun widgetShowsTitlesCachedByHome() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // One widget exists before Home loads (updated by updateAllWidgets), one is added after
        // (filled by onUpdate).
        val before = widgets.createWidget(LatestReleasesWidgetProvider::class.java, R.layout.widget_latest_releases)
        launchApp()
        compose.waitForText("Latest Movies")
        val after = widgets.createWidget(LatestReleasesWidgetProvider::class.java, R.layout.widget_latest_releases)

        for (id in listOf(before, after)) {
            // Both widgets must show the same text: the two newest titles first and 20 lines in
            // all.
            val lines = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_titles)!!.text.lines()
            assertEquals(listOf("Moonfall Express", "Seoul Runner"), lines.take(2))
            assertEquals(20, lines.size)
        }

        // Tapping the titles fires the widget's PendingIntent, which starts MainActivity.
        widgets.getViewFor(before).findViewById<TextView>(R.id.widget_titles)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    private fun back(activity: MainActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    private fun assertDetail(activity: MainActivity, type: String, id: String) {
        val args = topRouteArgs(activity)
        assertEquals(type to id, args.getString("type") to args.getString("id"))
    }

    private fun assertWeb(activity: MainActivity, url: String) {
        // Decoded the way WebViewDestination decodes it.
        assertEquals(url, URLDecoder.decode(topRouteArgs(activity).getString("url"), "UTF-8"))
    }

    /**
     * Arguments of the top back stack entry. The test cannot reach MainApp's NavController, so it
     * reads the controller's saved state from the Compose view's saveable-state registry.
     */
    private fun topRouteArgs(activity: MainActivity): Bundle {
        compose.waitForIdle()
        // The Compose view is the content frame's first child; its view id names its
        // saveable-state provider.
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Asking the provider for its state now gives a Bundle that includes the navigation
        // controller's saved state.
        val saved = activity.savedStateRegistry.getSavedStateProvider("SaveableStateRegistry:${composeView.id}")!!.saveState()
        // Searches nested Bundles and iterables depth first for the key under which the navigation
        // controller saves its back stack, and returns the first array found.
        fun backStack(v: Any?): Array<*>? = when (v) {
            is Bundle -> v.get("android-support-nav:controller:backStack") as? Array<*>
                ?: v.keySet().firstNotNullOfOrNull { backStack(v.get(it)) }
            is Iterable<*> -> v.firstNotNullOfOrNull { backStack(it) }
            else -> null
        }
        // The last back stack entry is the top route; the !! fails the test here if no back stack
        // was found.
        val top = backStack(saved)!!.last()!!
        // The arguments are read by calling getArgs through reflection on the entry's own class.
        return top.javaClass.getMethod("getArgs").invoke(top) as Bundle
    }
}
