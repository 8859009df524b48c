/*
 * Shows the paged poster grid for movies or TV shows, with filter dropdowns, a banner ad, and
 * loading, error and empty states. GridScreen reads GridViewModel's uiState and the shared site
 * config. Filter picks go to updateFilters or clearFilters, and scrolling near the end calls
 * loadNextPage. The grid's scroll state is keyed on the current selections, so changing any filter
 * starts the new list at the top. FilterMenu is one (value, label) dropdown reused for every
 * filter, and PosterCard is the poster tile that the home screen's rows also use.
 */
package com.eldalix.app.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.eldalix.app.ui.common.AdBox
import com.eldalix.app.ui.theme.LocalFszColors

// Sort values the server understands, with their labels.
private val SORTS = listOf("newest" to "Newest", "oldest" to "Oldest", "title" to "Title", "rating" to "Rating")

@Composable
fun GridScreen(viewModel: GridViewModel, onOpenDetail: (MediaItem) -> Unit, onOpenWebView: (String) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // The site config is read here only for the banner HTML, and it updates independently of the
    // grid's state.
    val config by SiteConfigManager.config.collectAsState()
    // Any media type other than MOVIE gets the TV heading and the TV ad box.
    val isMovie = viewModel.mediaType == MediaType.MOVIE
    // A new selection brings a new list, which starts at the top (the grid would otherwise keep
    // the old first item in view by its key); the same selection keeps its position, also on
    // coming back from a detail page.
    val gridState = rememberSaveable(
        state.selectedGenre, state.selectedYear, state.selectedLanguage, state.selectedSort,
        saver = LazyGridState.Saver
    ) { LazyGridState() }
    // True once the last visible cell is within a row or two of the end.
    val nearEnd by remember(gridState) {
        // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame
        // that changes layoutInfo.
        derivedStateOf {
            val info = gridState.layoutInfo
            // The value is -1 when no cell is visible, so an empty layout never counts as near the
            // end.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with 40 cells, a last visible index of 34 gives 34 >= 34, which is true,
            // and 33 is false. The count includes the full-width spinner cell while isLoadingMore
            // is set.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 6
        }
    }
    // Keyed on the item count too, so a short appended page that leaves the end in view asks again.
    LaunchedEffect(nearEnd, state.items.size) {
        // The effect restarts whenever nearEnd or the item count changes. This screen does not
        // check isLoadingMore or endReached before calling.
        if (nearEnd) viewModel.loadNextPage()
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Text(
            if (isMovie) "Movies" else "TV Shows",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Genres, years and languages are used as both value and label, so the button shows
            // the raw value.
            FilterMenu("Genre", state.selectedGenre, state.genres.map { it to it }, allowAll = true) {
                viewModel.updateFilters(genre = it)
            }
            FilterMenu("Year", state.selectedYear, state.years.map { it to it }, allowAll = true) {
                viewModel.updateFilters(year = it)
            }
            FilterMenu("Language", state.selectedLanguage, state.languages.map { it to it }, allowAll = true) {
                viewModel.updateFilters(language = it)
            }
            // Sort has no "All" entry because selectedSort is never null.
            FilterMenu("Sort", state.selectedSort, SORTS, allowAll = false) {
                viewModel.updateFilters(sort = it)
            }
            TextButton(onClick = { viewModel.clearFilters() }) { Text("Clear") }
        }
        // The second argument is the link handler, so links in the banner open through
        // onOpenWebView.
        AdBox(if (isMovie) config.movieBannerHtml else config.tvAdBoxHtml, onOpenWebView)
        Box(Modifier.fillMaxSize()) {
            // The branch order is loading, then error, then empty, then grid. A first-page load
            // hides any old items, and an error shows only when nothing is loading.
            when {
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.error != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // state is a delegated property, so the compiler cannot smart-cast error after
                    // the null check; the fallback lets this compile.
                    Text(state.error ?: "Error", color = LocalFszColors.current.muted)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { viewModel.loadFirstPage() }) { Text("Try again") }
                }
                state.items.isEmpty() -> Text(
                    "Nothing found",
                    color = LocalFszColors.current.muted,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp)
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp),
                    state = gridState,
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize().testTag("grid")
                ) {
                    // Type plus id keeps movie and show entries with the same id apart, and keys
                    // must be unique in a lazy grid.
                    items(state.items, key = { it.type + it.id }) { item ->
                        PosterCard(item, subtitle = null, onClick = { onOpenDetail(item) })
                    }
                    if (state.isLoadingMore) {
                        // maxLineSpan stretches the spinner across the whole row, whatever number
                        // of columns the adaptive layout picked.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A dropdown of (value, label) pairs; with allowAll, "All" picks null, which the view model reads
 * as clearing that filter.
 */
@Composable
private fun FilterMenu(
    name: String,
    selected: String?,
    options: List<Pair<String, String>>,
    allowAll: Boolean,
    onPick: (String?) -> Unit
) {
    // Each menu keeps its own open flag, so opening one menu does not affect the others.
    var open by remember { mutableStateOf(false) }
    // The label is resolved in order: the matching pair's label, then the raw selected value, then
    // "All". Example: selected "rating" shows "Rating", and a genre "Drama" missing from the list
    // still shows "Drama".
    val label = options.firstOrNull { it.first == selected }?.second ?: selected ?: "All"
    Box {
        OutlinedButton(onClick = { open = true }) { Text("$name: $label", maxLines = 1) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking "All" sends null, which clears that filter.
            if (allowAll) DropdownMenuItem(text = { Text("All") }, onClick = { open = false; onPick(null) })
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}

/**
 * Poster over its title; the panel colour stays as a plain placeholder when the image is missing.
 * Search adds a subtitle line (year and kind).
 */
@Composable
internal fun PosterCard(item: MediaItem, subtitle: String?, onClick: () -> Unit) {
    val colors = LocalFszColors.current
    Column(Modifier.clickable(onClick = onClick)) {
        // aspectRatio(2f / 3f) sets the height from the cell width, so tiles line up before their
        // images load; the panel2 background shows under the image while it loads or when it is
        // missing.
        AsyncImage(
            model = item.poster,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(colors.panel2)
        )
        // The title is capped at two lines, but tiles with one-line and two-line titles still
        // differ in height.
        Text(
            item.title,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp)
        )
        // Only callers that pass a subtitle get the extra line; the grid and home rows pass null.
        if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.muted)
    }
}
