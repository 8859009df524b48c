/*
 * Shows the discover list: a heading, then one tappable gradient card for each mood category in
 * the view model's state. DiscoverScreen follows the state flow, so a new category list redraws
 * the column. A tapped category goes back through onCategory, and the screen does nothing else
 * with it. MoodCard builds one card from a category's two colours, emoji, title, subtitle and
 * image.
 */
package com.eldalix.app.ui.discover

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DiscoverScreen(vm: DiscoverViewModel, onCategory: (MoodCategory) -> Unit) {
    // collectAsState turns the StateFlow into Compose state, so each emitted state redraws the
    // screen.
    val state by vm.uiState.collectAsState()
    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The heading is its own lazy item, so it scrolls away with the cards instead of staying
        // pinned.
        item {
            Text(
                "Discover",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
        // Cards are keyed by category id, so a card keeps its item state when the list is
        // reordered or refreshed; LazyColumn throws on duplicate keys, so ids must be unique
        // within the list.
        items(state.categories, key = { it.id }) { category ->
            MoodCard(category) { onCategory(category) }
        }
    }
}

@Composable
private fun MoodCard(category: MoodCategory, onClick: () -> Unit) {
    // Colours are stored as ARGB Longs; Color(Long) reads them as such.
    val gradient = Brush.horizontalGradient(listOf(Color(category.gradientStart), Color(category.gradientEnd)))
    // clip comes before background and clickable, so both the gradient and the touch ripple follow
    // the rounded corners; padding comes last, so the content is inset inside the tappable area.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(gradient).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width left after the fixed 64 dp image, so a long
        // title wraps instead of pushing the image off the card.
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(category.emoji, style = MaterialTheme.typography.titleMedium)
                Text(category.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Color.White)
            }
            Text(category.subtitle, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.85f))
        }
        // The null contentDescription marks the picture as decorative, because the title already
        // names the card; Crop fills the whole 64 dp square whatever the image's shape.
        Image(
            painterResource(category.imageRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
        )
    }
}
