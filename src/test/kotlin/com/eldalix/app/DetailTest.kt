/*
 * Drives the detail screen end to end under Robolectric against the stub server. Each test
 * launches the app, reaches a title through the Search tab, and checks one area of the page: shown
 * data, ratings, watched episodes, the watchlist, load errors or the download gate. Delays in the
 * view models run only when advance moves the Robolectric clock, so search waits past the debounce
 * and countDown steps the gate's timer. logIn registers a fresh account through AuthRepository and
 * refreshes the watchlist and access state while a page is open. Tests that take the stub down or
 * replace its site config restore it in finally blocks, so later tests see the seeded server.
 */
package com.eldalix.app

import android.app.Application
import android.app.DownloadManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.eldalix.app.data.access.AccessManager
import com.eldalix.app.data.auth.AuthRepository
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.eldalix.app.data.watchlist.WatchlistManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** View-model delays run on the main looper, whose clock Robolectric moves only when told. */
    private fun advance(ms: Long) {
        // Settles composition first so pending delays are scheduled before the clock moves, then
        // settles again so whatever they posted is drawn.
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Search tab, query entered, past the debounce. */
    private fun search(query: String, title: String) {
        compose.waitForText("Search")
        // Other nodes may also carry the text Search; requiring a selectable node picks the
        // bottom-bar tab.
        compose.onNode(hasText("Search") and isSelectable()).performClick()
        // Replacement rather than input, so a query left in the field from an earlier search is
        // overwritten.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        // Moves the clock 400 ms, past the search debounce, before the results are awaited.
        advance(400)
        compose.waitForText(title)
    }

    private fun openFromSearch(query: String, title: String) {
        search(query, title)
        compose.onNodeWithText(title).performClick()
        // The rating line, which ends in " ratings)", marks that the detail page has loaded.
        compose.waitForText(" ratings)", substring = true)
    }

    /**
     * Ten one-second steps, so each tick of the countdown runs and recomposes in turn instead of
     * one ten-second jump.
     */
    private fun countDown() = repeat(10) { advance(1000) }

    /** Scrolls the page to a node, waiting for it to arrive. */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        // performScrollToNode throws while the node is not in the scrollable list yet, so the
        // failure is caught and retried until it succeeds or 15 s pass.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
    }

    private fun scrollTo(text: String) = scrollTo(hasText(text))

    /** A fresh account's token stored, then what a Profile login refreshes. */
    private fun logIn(): String {
        // nanoTime makes each address distinct, so every call registers a new account.
        val email = "detail-${System.nanoTime()}@example.test"
        runBlocking {
            // getOrThrow fails the test at once if registration fails.
            AuthRepository(TokenStore(app)).register("Rater", email, "", "secret12").getOrThrow()
            // The watchlist and then the access state are refreshed, so the screen that is already
            // open picks up the new session.
            WatchlistManager.refreshFromServer()
            AccessManager.refresh()
        }
        return email
    }

    @Test
    fun movieDetailShowsItsDataAndGenreChipOpensSearch() {
        launchApp()
        openFromSearch("Moonfall", "Moonfall Express")
        compose.onNodeWithText("2024 · 1080p").assertExists()
        compose.onNodeWithText("★ 4.3 (21 ratings)").assertExists()
        listOf("A night train races a falling moon.", "#train  #space", "1080p", "720p (Telegram)", "Ana", "Wild ride!")
            .forEach { scrollTo(it) }
        scrollTo("Sci-Fi")
        compose.onNodeWithText("Sci-Fi").performClick()
        // Tapping the genre chip opens Search with the chip's text in the query field.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasSetTextAction() and hasText("Sci-Fi")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun ratingAsksToLogInThenUpdatesAverageAndList() {
        // Signed out first so the rating section starts by asking to log in.
        signOut()
        launchApp()
        openFromSearch("Laughing", "Laughing Gas")
        compose.onNodeWithText("★ 3.6 (9 ratings)").assertExists()
        scrollTo("Log in to rate this title.")
        // Logging in while the page stays open must replace the prompt with the rating form.
        logIn()
        scrollTo("Submit rating")
        compose.onNodeWithContentDescription("Rate 1 of 5").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Not my kind of humour")
        compose.onNodeWithText("Submit rating").performClick()
        scrollTo("Thanks! Your review was accepted.")
        scrollTo("Not my kind of humour")
        scrollTo("Rater")
        // (3.6 * 9 + 1) / 10 = 3.34
        scrollTo("★ 3.3 (10 ratings)")
    }

    @Test
    fun tvSeasonsFollowWatchedMarksAcrossReopening() {
        launchApp()
        openFromSearch("Moonfall", "Moonfall Chronicles")
        compose.onNodeWithText("2023 · Ongoing · IMDb 8.1").assertExists()
        scrollTo("Season 2")
        compose.onNodeWithText("Season 1").assertIsSelected()
        scrollTo("Season 2 is even better.")
        // Each of the three episodes must start unwatched before it is marked.
        for (e in 1..3) {
            scrollTo(hasContentDescription("Watched: Episode $e"))
            compose.onNodeWithContentDescription("Watched: Episode $e").assertIsOff().performClick()
        }
        // Season 1 is fully watched: the tabs move on to season 2.
        scrollTo("Season 2")
        compose.onNodeWithText("Season 2").assertIsSelected()

        // Leaving and reopening the show checks that the watched marks and the chosen season
        // outlive the screen.
        scrollTo(hasContentDescription("Back"))
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Moonfall Chronicles")
        compose.onNodeWithText("Moonfall Chronicles").performClick()
        compose.waitForText("2023 · Ongoing · IMDb 8.1")
        scrollTo("Season 2")
        compose.onNodeWithText("Season 2").assertIsSelected()
        // Switching back to Season 1 by hand shows that all three marks are still on.
        compose.onNodeWithText("Season 1").performClick()
        for (e in 1..3) {
            scrollTo(hasContentDescription("Watched: Episode $e"))
            compose.onNodeWithContentDescription("Watched: Episode $e").assertIsOn()
        }
    }

    @Test
    fun myListToggleNeedsLoginThenSavesToAccount() {
        signOut()
        launchApp()
        openFromSearch("Pixel", "Pixel Pals")
        compose.onNodeWithText("My List").performClick()
        compose.waitForText("Log in to save to your watchlist")
        // The login prompt sets no watchlist notice.
        assertNull(WatchlistManager.notice.value)
        val email = logIn()
        compose.onNodeWithText("My List").performClick()
        compose.waitForText("In My List")
        // The stub's stored library for this account must hold m5, so the toggle reached the
        // server and not only local state.
        compose.waitUntil(15_000) { "m5" in Stub.server.libraryOf(email).first }
    }

    @Test
    fun detailLoadErrorShowsMessageWithBack() {
        launchApp()
        search("Kitchen", "Kitchen Wars")
        // The stub goes down only after the search results have loaded, so only the detail load
        // fails.
        Stub.server.down = true
        try {
            compose.onNodeWithText("Kitchen Wars").performClick()
            // The error text carries the HTTP status, matched as a substring.
            compose.waitForText("HTTP 503", substring = true)
            compose.onNodeWithText("Back").performClick()
            compose.waitForText("Kitchen Wars")
        } finally {
            Stub.server.down = false
        }
    }

    @Test
    fun downloadGateWaitsForCountdownThenDownloadsOrOpensTelegram() {
        launchApp()
        // Earlier tests in the same process may already have counted downloads of m1, so the check
        // below compares against this baseline.
        val before = Stub.server.downloadCounts["movie:m1"] ?: 0
        openFromSearch("Moonfall", "Moonfall Express")
        scrollTo("1080p")
        compose.onNodeWithText("1080p").performClick()
        compose.waitForText("Movie · 1080p")
        compose.onNodeWithText("Moonfall Express").assertExists()
        // Download stays disabled until the countdown runs out.
        compose.onNodeWithText("Download").assertIsNotEnabled()
        countDown()
        compose.onNodeWithText("Download").assertIsEnabled().performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // A direct file link is queued with DownloadManager, whose shadow records exactly one
        // request.
        assertEquals(1, dm.requestCount)
        assertEquals("https://cdn.example.test/files/m1-1080p.mp4", shadowOf(dm.getRequest(0)).uri.toString())
        // The download is also reported to the stub, which counts it under a type:id key.
        compose.waitUntil(15_000) { Stub.server.downloadCounts["movie:m1"] == before + 1 }

        compose.onNodeWithContentDescription("Back").performClick()
        scrollTo("720p (Telegram)")
        compose.onNodeWithText("720p (Telegram)").performClick()
        compose.waitForText("This link opens in Telegram.")
        countDown()
        compose.onNodeWithText("Download").assertIsEnabled().performClick()
        // A Telegram link starts an activity with that link and queues no download, so the request
        // count stays at one.
        assertEquals("https://t.me/examplechannel/11", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun downloadGateWaitsForSponsorStepWhenSmartlinkIsSet() {
        val sponsor = "https://sponsor.example.test/go"
        // The seeded site config is read from the stub's data file; the stub.data system property
        // overrides the default path.
        val seeded = Json.parseToJsonElement(File(System.getProperty("stub.data") ?: "stubs/api/catalog.json").readText())
            .jsonObject.getValue("siteConfig").jsonObject
        signOut()
        // The same config with smartlinkMovies added, so the movie gate gains a sponsor step.
        Stub.server.setSiteConfig(JsonObject(seeded + ("smartlinkMovies" to JsonPrimitive(sponsor))).toString())
        launchApp()
        try {
            // Site config and access state are both reloaded so the sponsor setting reaches the
            // gate before the title is opened.
            runBlocking { SiteConfigManager.refreshFromServer(); AccessManager.refresh() }
            openFromSearch("Seoul", "Seoul Runner")
            scrollTo("1080p")
            compose.onNodeWithText("1080p").performClick()
            compose.waitForText("Visit sponsor")
            countDown()
            // After the countdown, the sponsor message is shown and Download is still disabled
            // until the sponsor is visited.
            compose.onNodeWithText("Visit our sponsor to unlock your download.").assertExists()
            compose.onNodeWithText("Download").assertIsNotEnabled()
            compose.onNodeWithText("Visit sponsor").performClick()
            // Visiting opens the sponsor URL in an outside activity, and that visit enables
            // Download.
            assertEquals(sponsor, shadowOf(app).nextStartedActivity.dataString)
            compose.onNodeWithText("Download").assertIsEnabled()
        } finally {
            // Restores the seeded config on the stub and in the app so later tests see no sponsor
            // step.
            Stub.server.setSiteConfig(seeded.toString())
            runBlocking { SiteConfigManager.refreshFromServer() }
        }
    }
}
