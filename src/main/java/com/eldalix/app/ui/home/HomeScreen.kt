/*
 * Builds the home screen: a top bar with a My List button and an announcements bell showing the
 * unread count, then a body that follows HomeViewModel's state. Loading shows a spinner, Error
 * shows a message with a retry that calls load, and Data shows a scrolling column of the featured
 * card, member promo, home ad box and three poster rows. The site config and unread count come
 * from shared flows rather than the view model, so they redraw the screen on their own. All
 * navigation goes back to the caller through the lambda parameters.
 */
package com.eldalix.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.grid.PosterCard
import com.eldalix.app.data.model.SiteConfig
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.eldalix.app.ui.announcements.AnnouncementsUnread
import com.eldalix.app.ui.common.AdBox
import com.eldalix.app.ui.theme.LocalFszColors

@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onOpen: (MediaItem) -> Unit,
    onAnnouncements: () -> Unit,
    onWebView: (String) -> Unit,
    onResume: () -> Unit,
) {
    val state by vm.uiState.collectAsState()
    // The unread count comes from the shared AnnouncementsUnread flow, so the badge changes
    // without any action from this screen.
    val unread by AnnouncementsUnread.count.collectAsState()
    val config by SiteConfigManager.config.collectAsState()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The top bar sits outside the when, so it stays visible in the loading, error and data
        // states alike.
        HomeTopBar(unread = unread, onAnnouncements = onAnnouncements, onResume = onResume)
        Box(Modifier.fillMaxSize()) {
            // Binding state to the local s lets the Error and Data branches smart-cast, which the
            // delegated property would not allow.
            when (val s = state) {
                HomeUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is HomeUiState.Error -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.message, color = LocalFszColors.current.muted)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { vm.load() }) { Text("Try again") }
                }
                is HomeUiState.Data -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The featured card is optional; with no featured item, the promo is the first
                    // block.
                    s.featuredItem?.let { FeaturedCard(it, onOpen) }
                    MemberPromo(config, onWebView)
                    AdBox(config.homeAdBoxHtml, onWebView, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    // A row with an empty list draws nothing, not even its heading, because
                    // MediaRow returns early.
                    MediaRow("Latest Movies", s.latestMovies, onOpen)
                    MediaRow("Latest TV Shows", s.latestTv, onOpen)
                    MediaRow("All Latest", s.latestAll, onOpen)
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

@Composable
private fun HomeTopBar(unread: Int, onAnnouncements: () -> Unit, onResume: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "EldaLix",
            color = LocalFszColors.current.red,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // The My List button only calls onResume; this screen does no work of its own for it.
        TextButton(onClick = onResume) { Text("My List") }
        IconButton(onClick = onAnnouncements) {
            // The badge appears only when unread is above zero and shows the number as it is.
            BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                Icon(Icons.Filled.Notifications, contentDescription = "Announcements")
            }
        }
    }
}

@Composable
private fun FeaturedCard(item: MediaItem, onOpen: (MediaItem) -> Unit) {
    // The card has a fixed 220 dp height. clip comes before background and clickable, so the panel
    // colour and the ripple keep the rounded corners.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(220.dp)
            .clip(RoundedCornerShape(16.dp)).background(LocalFszColors.current.panel)
            .clickable { onOpen(item) },
    ) {
        AsyncImage(
            model = item.poster,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The scrim keeps the title readable over light posters.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))),
            ),
        )
        // The title is drawn last, so it sits above both the poster and the scrim.
        Text(
            item.title,
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
        )
    }
}

@Composable
private fun MemberPromo(config: SiteConfig, onWebView: (String) -> Unit) {
    // The whole promo is skipped when it is disabled or has no title; the badge, text and button
    // are each shown only when their own field is not blank.
    if (!config.memberPromoEnabled || config.memberPromoTitle.isBlank()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp)).background(LocalFszColors.current.panel).padding(14.dp),
    ) {
        if (config.memberPromoBadge.isNotBlank()) {
            Text(config.memberPromoBadge, color = LocalFszColors.current.gold, style = MaterialTheme.typography.labelLarge)
        }
        Text(config.memberPromoTitle, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        if (config.memberPromoText.isNotBlank()) {
            Text(config.memberPromoText, color = LocalFszColors.current.muted, style = MaterialTheme.typography.bodyMedium)
        }
        if (config.memberPromoCtaLabel.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            // The button opens memberPromoCtaUrl through the caller's web view handler.
            Button(onClick = { onWebView(config.memberPromoCtaUrl) }) { Text(config.memberPromoCtaLabel) }
        }
    }
}

@Composable
private fun MediaRow(title: String, items: List<MediaItem>, onOpen: (MediaItem) -> Unit) {
    if (items.isEmpty()) return
    Text(
        title,
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
    )
    // Each poster sits in a fixed 110 dp box because PosterCard fills the width it is given.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // latestAll mixes movies and shows, so the type is part of the key.
        items(items, key = { "${it.type}:${it.id}" }) { item ->
            Box(Modifier.width(110.dp)) { PosterCard(item, null) { onOpen(item) } }
        }
    }
}
