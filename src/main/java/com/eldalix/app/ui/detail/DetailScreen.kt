/*
 * Title detail page, built from the view model's state as a single lazy list. It holds a header,
 * genre chips, play, trailer and My List actions, description and tags, a SiteConfig ad slot,
 * downloads, season tabs with episode rows, reviews and a rating form. It also reads the login
 * token, the shared watchlist keys and the site config directly. Navigation and downloads go out
 * through callbacks, while watchlist toggles go to WatchlistManager, whose notices appear as
 * snackbars. Watched toggles and review submits go back through the view model, and a submit needs
 * the token.
 */
package com.eldalix.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.model.DownloadLink
import com.eldalix.app.data.model.Episode
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.data.model.Review
import com.eldalix.app.data.repository.WatchedEpisodesManager
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.eldalix.app.data.watchlist.WatchlistManager
import com.eldalix.app.ui.common.AdBox
import com.eldalix.app.ui.theme.LocalFszColors
import kotlinx.coroutines.flow.filterNotNull
import java.util.Locale

/**
 * onPlay receives a display title and a URL. onDownload receives the type, the id, a display title
 * (with an episode tag for episodes) and the chosen link.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(
    viewModel: DetailViewModel,
    onBack: () -> Unit,
    onPlay: (String, String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onSearchGenre: (String) -> Unit,
    onDownload: (String, String, String, DownloadLink) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // remember keeps one flow across recompositions. It starts as null until the stored token is
    // read, so the rating form briefly shows the login hint.
    val token by remember { TokenStore(context).tokenFlow }.collectAsState(initial = null)
    // A set of "type:id" strings, checked at the My List button.
    val savedKeys by WatchlistManager.savedKeys.collectAsState()
    // Used only to pick the ad HTML for this title's type.
    val config by SiteConfigManager.config.collectAsState()
    val fsz = LocalFszColors.current
    // Held above the loading branch: an accepted review reloads the page, and the list position and
    // the review result must outlive that reload.
    val listState = rememberLazyListState()
    var reviewResult by remember { mutableStateOf<String?>(null) }
    // Follows the recommendation, so finishing a season moves the tabs on to the next one.
    var seasonIndex by remember(state.recommendedSeasonIndex) { mutableIntStateOf(state.recommendedSeasonIndex) }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, so it starts once and collects for as long as the screen stays composed.
    LaunchedEffect(Unit) {
        // Collected rather than used as an effect key, so clearing the notice does not cancel the
        // snackbar that shows it.
        WatchlistManager.notice.filterNotNull().collect { message ->
            WatchlistManager.clearNotice()
            // showSnackbar suspends until the snackbar goes away, so the next notice is handled
            // only after that.
            snackbar.showSnackbar(message)
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when {
            // Loading is checked before error, so a reload hides any earlier error until it
            // finishes.
            state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            state.error != null -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.error ?: "Error", color = fsz.muted)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onBack) { Text("Back") }
            }
            else -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
                item { Header(state) }
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a genre leaves the page to search by that genre.
                        state.genres.forEach { genre -> AssistChip(onClick = { onSearchGenre(genre) }, label = { Text(genre) }) }
                    }
                }
                item {
                    // Recomputed from savedKeys, so the label flips when the manager's set
                    // changes, not on the tap itself.
                    val saved = "${state.type}:${state.id}" in savedKeys
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Play is offered only for a non-blank watch link.
                        if (state.watchLink.isNotBlank()) {
                            Button(onClick = { onPlay(state.title, state.watchLink) }) {
                                Icon(Icons.Filled.PlayArrow, contentDescription = null)
                                Text("Play")
                            }
                        }
                        if (state.trailer.isNotBlank()) {
                            OutlinedButton(onClick = { onOpenUrl(state.trailer) }) { Text("Trailer") }
                        }
                        // The toggle builds a MediaItem from the loaded id, title, poster, year
                        // and type.
                        OutlinedButton(onClick = {
                            WatchlistManager.toggle(MediaItem(state.id, state.title, state.poster, state.year, state.type))
                        }) {
                            Icon(if (saved) Icons.Filled.Check else Icons.Filled.Add, contentDescription = null)
                            Text(if (saved) "In My List" else "My List")
                        }
                    }
                }
                if (state.description.isNotBlank()) item { Text(state.description, color = MaterialTheme.colorScheme.onBackground) }
                // Each tag gets a leading "#", joined by two spaces: ["action", "heist"] gives
                // "#action  #heist".
                if (state.tags.isNotEmpty()) item { Text(state.tags.joinToString("  ") { "#$it" }, color = fsz.muted) }
                item {
                    // "tv" picks the TV slot, and any other type the movie slot. AdBox itself
                    // hides a blank slot or an ad-free account.
                    AdBox(
                        html = if (state.type == "tv") config.tvShowBelowTrailerAdHtml else config.movieBelowTrailerAdHtml,
                        onOpenUrl = onOpenUrl,
                    )
                }
                // The Downloads heading and buttons appear only when there is at least one link.
                if (state.downloadLinks.isNotEmpty()) {
                    item { SectionTitle("Downloads") }
                    items(state.downloadLinks) { link ->
                        OutlinedButton(onClick = { onDownload(state.type, state.id, state.title, link) }, modifier = Modifier.fillMaxWidth()) {
                            Icon(Icons.Filled.Download, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            // A link without a label shows its quality instead.
                            Text(link.label.ifBlank { link.quality })
                        }
                    }
                }
                // getOrNull: the recommendation is 0 even when there are no seasons.
                val season = state.seasons.getOrNull(seasonIndex)
                // Null also covers an index outside the season list, in which case no tabs or
                // episodes are shown.
                if (season != null) {
                    item {
                        // Tapping a tab changes only the local index, until the recommended index
                        // changes and resets it.
                        TabRow(selectedTabIndex = seasonIndex) {
                            state.seasons.forEachIndexed { index, s ->
                                Tab(selected = index == seasonIndex, onClick = { seasonIndex = index }, text = { Text("Season ${s.seasonNumber}") })
                            }
                        }
                    }
                    // The tag is built from season and episode numbers, e.g. season 2, episode 5
                    // gives "S2E5". It is appended to the title for play and download names.
                    items(season.episodes) { episode ->
                        val tag = "S${season.seasonNumber}E${episode.number}"
                        // An episode counts as watched when its key from WatchedEpisodesManager is
                        // in the state's set.
                        val watched = WatchedEpisodesManager.getEpisodeKey(season.seasonNumber, episode.number) in state.watchedEpisodes
                        // onWatched sends the opposite of the current flag, so each tap flips the
                        // episode.
                        EpisodeRow(
                            episode = episode,
                            watched = watched,
                            onWatched = { viewModel.markEpisodeWatched(season.seasonNumber, episode.number, !watched) },
                            onPlay = { url -> onPlay("${state.title} $tag", url) },
                            onDownload = { link -> onDownload(state.type, state.id, "${state.title} $tag", link) },
                        )
                    }
                }
                item { SectionTitle("Reviews") }
                // The empty note replaces the list; items over an empty list add nothing.
                if (state.reviews.isEmpty()) item { Text("No reviews yet.", color = fsz.muted) }
                items(state.reviews) { review -> ReviewRow(review) }
                item {
                    // The token is read again at submit time; if it has become null, the submit
                    // does nothing.
                    RatingForm(loggedIn = token != null, result = reviewResult) { rating, comment ->
                        val current = token ?: return@RatingForm
                        // The callback only sets the result line: ok shows thanks, otherwise a
                        // retry message.
                        viewModel.submitReview(current, rating, comment) { ok ->
                            reviewResult = if (ok) "Thanks! Your review was accepted." else "Your review was not accepted. Please try again."
                        }
                    }
                }
            }
        }
        // Placed outside the when, so notices can show during loading and error states too.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun Header(state: DetailUiState) {
    val fsz = LocalFszColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The solid panel colour stays visible when there is no poster or it fails to load.
        AsyncImage(
            model = state.poster,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(110.dp, 160.dp).clip(RoundedCornerShape(10.dp)).background(fsz.panel2),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(state.title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
            // listOfNotNull drops a missing year and blank quality or rating. Year 2020, quality
            // "" and rating "7.5" give "2020 · IMDb 7.5".
            val meta = listOfNotNull(
                state.year?.toString(),
                state.quality.ifBlank { null },
                state.imdbRating.ifBlank { null }?.let { "IMDb $it" },
            )
            Text(meta.joinToString(" · "), color = fsz.muted)
            // Locale.US keeps a dot as the decimal mark. An average of 3.84 with 12 ratings gives
            // "★ 3.8 (12 ratings)".
            Text(String.format(Locale.US, "★ %.1f (%d ratings)", state.averageRating, state.totalRatings), color = fsz.gold)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EpisodeRow(
    episode: Episode,
    watched: Boolean,
    onWatched: () -> Unit,
    onPlay: (String) -> Unit,
    onDownload: (DownloadLink) -> Unit,
) {
    val fsz = LocalFszColors.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(fsz.panel).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(episode.title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
            // The new checked value is ignored; the caller computes the flip from the watched
            // flag.
            IconToggleButton(checked = watched, onCheckedChange = { onWatched() }) {
                Icon(
                    if (watched) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = "Watched: ${episode.title}",
                    tint = if (watched) fsz.gold else fsz.muted,
                )
            }
            // The play button appears only when the episode has a watch link.
            episode.watchLink?.let { url ->
                IconButton(onClick = { onPlay(url) }) { Icon(Icons.Filled.PlayArrow, contentDescription = "Play ${episode.title}") }
            }
        }
        if (episode.downloadLinks.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Episode buttons show the label only, with no fallback to quality as the
                // title-level buttons have.
                episode.downloadLinks.forEach { link -> TextButton(onClick = { onDownload(link) }) { Text(link.label) } }
            }
        }
    }
}

@Composable
private fun ReviewRow(review: Review) {
    val fsz = LocalFszColors.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(fsz.panel).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(review.userName.ifBlank { "Anonymous" }, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
            // Clamped to 0..5 so the star string has five characters: 7 becomes 5, -1 becomes 0,
            // and 3 gives "★★★☆☆".
            val stars = review.rating.coerceIn(0, 5)
            Text("★".repeat(stars) + "☆".repeat(5 - stars), color = fsz.gold)
        }
        if (review.comment.isNotBlank()) Text(review.comment, color = fsz.muted)
    }
}

@Composable
private fun RatingForm(loggedIn: Boolean, result: String?, onSubmit: (Int, String) -> Unit) {
    val fsz = LocalFszColors.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(fsz.panel).padding(12.dp)) {
        SectionTitle("Rate this title")
        // Logged out, only the hint shows and the rest of the form is skipped.
        if (!loggedIn) {
            Text("Log in to rate this title.", color = fsz.muted)
            return@Column
        }
        // Plain remember, so the chosen stars and comment are lost on rotation or whenever the
        // list leaves composition, such as while loading.
        var rating by remember { mutableIntStateOf(0) }
        var comment by remember { mutableStateOf("") }
        Row {
            (1..5).forEach { n ->
                IconButton(onClick = { rating = n }) {
                    // Stars up to the chosen rating are filled: with rating 3, stars 1 to 3 are
                    // filled.
                    Icon(if (n <= rating) Icons.Filled.Star else Icons.Filled.StarBorder, contentDescription = "Rate $n of 5", tint = fsz.gold)
                }
            }
        }
        OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Comment") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Enabled once a star is chosen; the comment may be left empty.
        Button(onClick = { onSubmit(rating, comment) }, enabled = rating > 0) { Text("Submit rating") }
        // The last submit's outcome, held by the caller so it survives the page reload.
        result?.let { Text(it, color = MaterialTheme.colorScheme.onBackground) }
    }
}
