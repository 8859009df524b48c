/*
 * Shows the announcements held in the view model's UI state as a loading spinner, an error with a
 * retry button, an empty message, or a scrolling list of cards. Tapping a card calls
 * openAnnouncement, which chooses between handing the caller a MediaItem or a URL, so the screen
 * itself never navigates. Cards show a category label, a title, an optional body and a tidied
 * timestamp.
 */
package com.eldalix.app.ui.announcements

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.eldalix.app.data.model.Announcement
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.theme.LocalFszColors

@Composable
fun AnnouncementsScreen(
  viewModel: AnnouncementsViewModel,
  onOpenUrl: (String) -> Unit,
  onOpenItem: (MediaItem) -> Unit,
) {
  val state by viewModel.uiState.collectAsState()
  Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).navigationBarsPadding(), contentAlignment = Alignment.TopStart) {
    // Branch order matters: loading wins over everything, and an error is checked before
    // emptiness, so a failed load with no items shows the retry button rather than the empty
    // message.
    when {
      state.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
      state.error != null -> Column(modifier = Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(state.error ?: "Error", color = LocalFszColors.current.muted)
        Spacer(modifier = Modifier.height(12.dp))
        Button(onClick = { viewModel.refresh() }) { Text("Try again") }
      }
      state.items.isEmpty() -> Text("No notifications yet.", modifier = Modifier.align(Alignment.Center).padding(24.dp), color = LocalFszColors.current.muted)
      else -> LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The key is the id, or title plus body when the id is blank, so the list can track cards
        // that arrive without an id.
        items(state.items, key = { it.id.ifBlank { it.title + it.body } }) { ann ->
          AnnouncementCard(ann = ann, onClick = { openAnnouncement(ann, onOpenUrl, onOpenItem) })
        }
      }
    }
  }
}

// Opens the linked movie or TV show when the announcement points at one, otherwise its URL.
internal fun openAnnouncement(
  ann: Announcement,
  onOpenUrl: (String) -> Unit,
  onOpenItem: (MediaItem) -> Unit,
) {
  // entityType takes priority and category is only the fallback. Lowercasing lets "Movie" or "TV"
  // match. For example, a blank entityType with category "New TV" gives "new tv", which matches
  // the tv branch. Movie is tested first, so a type containing both words opens as a movie.
  val type = ann.entityType.ifBlank { ann.category }.lowercase()
  when {
    ann.entityId.isNotBlank() && type.contains("movie") ->
      onOpenItem(MediaItem(ann.entityId, ann.title.ifBlank { "Movie" }, "", null, "movie"))
    ann.entityId.isNotBlank() && type.contains("tv") ->
      onOpenItem(MediaItem(ann.entityId, ann.title.ifBlank { "TV Show" }, "", null, "tv"))
    // An announcement whose entity id is set but whose type matches neither word still falls
    // through to its URL. With no usable entity and a blank URL, the tap does nothing.
    ann.url.isNotBlank() -> onOpenUrl(ann.url)
  }
}

@Composable
internal fun AnnouncementCard(ann: Announcement, onClick: () -> Unit) {
  Column(
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(LocalFszColors.current.panel).clickable(onClick = onClick).padding(14.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The label prefers category over entityType, the reverse of the order openAnnouncement uses,
    // and ends at "update" when both are blank.
    Text(ann.category.ifBlank { ann.entityType.ifBlank { "update" } }.uppercase(), color = LocalFszColors.current.gold, style = MaterialTheme.typography.labelLarge)
    Spacer(modifier = Modifier.height(4.dp))
    Text(ann.title.ifBlank { "EldaLix update" }, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
    if (ann.body.isNotBlank()) {
      Spacer(modifier = Modifier.height(4.dp))
      Text(ann.body, color = LocalFszColors.current.muted, style = MaterialTheme.typography.bodyMedium)
    }
    if (ann.createdAt.isNotBlank()) {
      Spacer(modifier = Modifier.height(6.dp))
      // The timestamp is only reformatted as text: every 'T' becomes a space and every "Z" is
      // removed, with no parsing or time zone conversion.
      Text(ann.createdAt.replace('T', ' ').replace("Z", ""), color = LocalFszColors.current.muted, style = MaterialTheme.typography.bodyMedium)
    }
  }
}
