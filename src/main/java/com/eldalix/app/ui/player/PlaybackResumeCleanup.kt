/*
 * Registers a dispose step that stores the player's position and duration with ResumeStore,
 * detaches the given listener and releases the player.
 */
package com.eldalix.app.ui.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Saving runs first, so position and duration are read before the player is released.
 */
internal fun DisposableEffectScope.PlaybackResumeCleanup(
    context: Context,
    title: String,
    url: String,
    player: ExoPlayer,
    listener: Player.Listener,
): DisposableEffectResult =
    onDispose {
        // Remember the playback position under title + url, then release the player.
        ResumeStore.save(context, title + url, player.currentPosition, player.duration)
        player.removeListener(listener)
        player.release()
    }
