package com.eldalix.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomVideoPlayerScreen(title: String, url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    val trackSelector = remember { DefaultTrackSelector(context) }
    val player = remember {
        ExoPlayer.Builder(context).setTrackSelector(trackSelector).build().apply {
            // The key matches the one PlaybackResumeCleanup saves under.
            setMediaItem(mediaItemFor(context, url), ResumeStore.get(context, title + url) ?: 0L)
            prepare()
            playWhenReady = true
        }
    }
    val selectedQualityLabel = remember { mutableStateOf("Auto") }
    val availableQualities = remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    val qualityMenuOpen = remember { mutableStateOf(false) }
    var aspectRatio by remember { mutableFloatStateOf(16f / 9f) }
    var fullscreen by remember { mutableStateOf(false) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // One entry per distinct video height, highest first, as QualityMenuItems expects
                // "720p"-style labels.
                availableQualities.value = tracks.groups
                    .filter { it.type == C.TRACK_TYPE_VIDEO }
                    .flatMap { group -> (0 until group.length).map { group.getTrackFormat(it).height } }
                    .filter { it > 0 }
                    .distinct()
                    .sortedDescending()
                    .map { "${it}p" to it }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                }
            }
        }
        player.addListener(listener)
        PlaybackResumeCleanup(context, title, url, player, listener)
    }

    // Keyed on fullscreen, so leaving fullscreen (or the screen) disposes these effects, which
    // bring back portrait and the system bars.
    DisposableEffect(fullscreen) {
        if (fullscreen) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            enterImmersivePlayerMode(activity)
        }
        ActivityOrientationReset(activity)
    }
    if (activity != null) {
        DisposableEffect(activity, fullscreen) { ImmersiveModeReset(activity) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                },
                actions = {
                    Box {
                        IconButton(onClick = { qualityMenuOpen.value = true }) {
                            Icon(Icons.Filled.HighQuality, contentDescription = "Quality")
                        }
                        DropdownMenu(
                            expanded = qualityMenuOpen.value,
                            onDismissRequest = { qualityMenuOpen.value = false }
                        ) {
                            QualityMenuItems(selectedQualityLabel, availableQualities, player, trackSelector, qualityMenuOpen)
                        }
                    }
                    IconButton(onClick = { fullscreen = !fullscreen }) {
                        Icon(
                            if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                            contentDescription = "Fullscreen"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color.Black,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { inner ->
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).padding(inner),
            contentAlignment = Alignment.Center
        ) {
            // A plain surface has no scaling of its own; aspectRatio letterboxes it to the video.
            AndroidView(
                factory = { SurfaceView(it).also { view -> player.setVideoSurfaceView(view) } },
                modifier = Modifier.aspectRatio(aspectRatio)
            )
        }
    }
}

/**
 * A multi-quality source becomes a master playlist in a cache file, since the player takes one
 * URI; any other URL plays as it is, marked as HLS when HlsFormat says so, because chunklist and
 * MIME-type URLs have no .m3u8 extension for the player to infer it from.
 */
private fun mediaItemFor(context: Context, url: String): MediaItem {
    if (HlsFormat.isMultiQualitySrc(url)) {
        val master = File(context.cacheDir, "fsz_master.m3u8")
        master.writeText(HlsFormat.buildMasterPlaylist(HlsFormat.parseQualityLines(url)))
        return MediaItem.Builder().setUri(Uri.fromFile(master)).setMimeType(MimeTypes.APPLICATION_M3U8).build()
    }
    return MediaItem.Builder()
        .setUri(url)
        .setMimeType(if (HlsFormat.isHlsUrl(url)) MimeTypes.APPLICATION_M3U8 else null)
        .build()
}

@Composable
internal fun AutoQualityLabel(selected: MutableState<String>) = QualityItemLabel("Auto", selected)

@Composable
internal fun QualityItemLabel(label: String, selected: MutableState<String>) {
    val isSelected = selected.value == label
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
        if (isSelected) {
            Icon(Icons.Filled.Check, contentDescription = "Selected", modifier = Modifier.padding(start = 8.dp))
        }
    }
}

internal fun Activity.exitImmersiveMode() = exitImmersivePlayerMode(this)
