package com.eldalix.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.api.FszApiService
import com.eldalix.app.data.model.Movie
import com.eldalix.app.data.model.PagedResponse
import com.eldalix.app.data.repository.MediaRepository
import com.eldalix.app.ui.grid.GridViewModel
import com.eldalix.app.ui.grid.MediaType
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Movies / TV grids, Discover and Search, reached from the bottom bar against the stub. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The bottom bar items are clickable; the grid titles with the same text are not.
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction())

    private fun open(label: String) {
        launchApp()
        compose.waitForText(label)
        tab(label).performClick()
    }

    /**
     * True when no node carries the text, so it can be polled without throwing.
     */
    private fun gone(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /**
     * Search debounces on the main looper, whose clock Robolectric moves only when told; this
     * moves it along while waiting for [text].
     */
    private fun waitAdvancing(text: String) = compose.waitUntil(15_000) {
        // Each poll moves the clock 100 ms, so the debounce runs out after a few polls.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        !gone(text)
    }

    private fun pick(menu: String, option: String) {
        compose.onNodeWithText(menu).performClick()
        compose.waitForText(option)
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun moviesShowFirstPageThenPageTwoOnScrollAndOpenDetail() {
        open("Movies")
        compose.waitForText("Moonfall Express")
        // After the click, a non-clickable "Movies" remains, which is the grid's own heading.
        compose.onNode(hasText("Movies") and !hasClickAction()).assertExists()
        // m38 is the last title in newest order, on page 2 (30 per page).
        assertTrue(gone("Glass Lagoon"))
        // Index 29 is the last card of page one (30 per page); reaching it asks for page two.
        compose.onNodeWithTag("grid").performScrollToIndex(29)
        compose.waitUntil(20_000) {
            // performScrollToNode throws until page two has added the title, so this retries.
            runCatching { compose.onNodeWithTag("grid").performScrollToNode(hasText("Glass Lagoon")) }.isSuccess
        }
        // Back to the top so the first card is on screen to be clicked.
        compose.onNodeWithTag("grid").performScrollToIndex(0)
        compose.onNodeWithText("Moonfall Express").performClick()
        // Detail is not a bottom-bar route, so the bar leaves.
        compose.waitUntil(10_000) { gone("Discover") }
    }

    @Test
    fun genreLanguageAndSortFiltersThenClear() {
        open("Movies")
        compose.waitForText("Moonfall Express")
        pick("Genre: All", "Horror")
        // The filter has applied once a horror title shows and a non-horror one has left.
        compose.waitUntil(15_000) { !gone("Silent Hollow") && gone("Moonfall Express") }
        // Language joins the kept genre: no French horror in the catalog.
        pick("Language: All", "French")
        compose.waitForText("Nothing found")
        compose.onNodeWithText("Genre: Horror").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.waitForText("Moonfall Express")
        compose.onNodeWithText("Genre: All").assertExists()
        compose.onNodeWithText("Language: All").assertExists()
        pick("Sort: Newest", "Title")
        compose.waitUntil(15_000) { !gone("Amor en Sevilla") && gone("Moonfall Express") }
    }

    /** Grid loads that finish out of order: only the newest filter's result may land. */
    @Test
    fun lateLoadsOfAnOlderFilterNeverLand() {
        // Evaluated only for its side effect; the value is unused.
        Stub.server
        val pending = mutableListOf<CompletableDeferred<Unit>>()
        // Every call except getMovies goes to the real service.
        val api = object : FszApiService by ApiClient.service {
            override suspend fun getMovies(
                sort: String, page: Int, limit: Int, query: String?,
                genre: String?, year: String?, language: String?
            ): PagedResponse<Movie> {
                // Each call waits until the test completes its deferred. Indexes follow call
                // order: 0 first load, 1 Horror, 2 next page, 3 Comedy.
                CompletableDeferred<Unit>().also { pending += it }.await()
                // A total of 90 leaves more pages to load. The id carries genre and page, e.g.
                // "Horror-1".
                return PagedResponse(page, limit, 90, listOf(Movie("${genre ?: "all"}-$page")))
            }
        }
        val vm = GridViewModel(MediaType.MOVIE, MediaRepository(api))
        // Completing a deferred resumes that call, and idling the looper lets the view model apply
        // the result.
        fun finish(i: Int) = pending[i].complete(Unit).also { ShadowLooper.idleMainLooper() }
        // The selected genre followed by the ids of the listed items.
        fun shown() = vm.uiState.value.run { listOf(selectedGenre) + items.map { it.id } }

        // A filter change while the first page loads; the older load ends last.
        vm.updateFilters(genre = "Horror")
        finish(1)
        finish(0)
        assertEquals(listOf("Horror", "Horror-1"), shown())
        // A filter change while the next page loads; the next page ends last.
        vm.loadNextPage()
        vm.updateFilters(genre = "Comedy")
        finish(3)
        finish(2)
        assertEquals(listOf("Comedy", "Comedy-1"), shown())
    }

    @Test
    fun tvTabRetriesAfterErrorAndListsShows() {
        launchApp()
        compose.waitForText("TV Shows")
        // The stub is down only for the first TV load. The finally block brings it back even if
        // the wait fails.
        Stub.server.down = true
        try {
            tab("TV Shows").performClick()
            compose.waitForText("Try again")
        } finally {
            Stub.server.down = false
        }
        compose.onNodeWithText("Try again").performClick()
        compose.waitForText("Moonfall Chronicles")
        compose.waitForText("Dead Signal Files")
        compose.onNode(hasText("TV Shows") and !hasClickAction()).assertExists()
        // Movie titles do not leak into the TV grid.
        assertTrue(gone("Moonfall Express"))
    }

    @Test
    fun discoverCardOpensSearchOnItsGenre() {
        open("Discover")
        compose.waitForText("Horror")
        compose.onNodeWithText("Horror").performClick()
        // The query field holds the mood's genre, and the results are that genre's titles.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasSetTextAction() and hasText("horror")).fetchSemanticsNodes().isNotEmpty()
        }
        waitAdvancing("Silent Hollow")
        assertTrue(gone("Moonfall Express"))
    }

    @Test
    fun searchListsMoviesBeforeShowsAndSaysNoResults() {
        open("Search")
        compose.waitForText("Type a title to find movies and TV shows")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("moonfall")
        waitAdvancing("Moonfall Express")
        compose.waitForText("Moonfall Chronicles")
        compose.onNodeWithText("2024 · Movie").assertExists()
        compose.onNodeWithText("2023 · TV").assertExists()
        val movie = compose.onNodeWithText("Moonfall Express").getUnclippedBoundsInRoot()
        val show = compose.onNodeWithText("Moonfall Chronicles").getUnclippedBoundsInRoot()
        // In reading order the movie comes before the show: it is higher, or on the same row and
        // further left.
        assertTrue(movie.top < show.top || (movie.top == show.top && movie.left < show.left))
        field.performTextClearance()
        // This query matches no title.
        field.performTextInput("zzqx")
        waitAdvancing("No results")
        assertTrue(gone("Moonfall Express"))
    }
}
