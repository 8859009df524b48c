/*
 * Builds dropdown entries that change video quality through the DefaultTrackSelector, then record
 * the chosen label and close the menu. "Auto" drops the video overrides so the selector chooses
 * freely. Every other entry turns its label into a height and searches the player's current video
 * track groups for a format of that height.
 */
package com.eldalix.app.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Quality menu entries: "Auto" clears the video overrides, every other entry
 * pins the video track whose height matches the label (e.g. "720p").
 */
@Composable
internal fun ColumnScope.QualityMenuItems(
    selectedQualityLabel: MutableState<String>,
    availableQualities: MutableState<List<Pair<String, Int>>>,
    player: ExoPlayer,
    trackSelector: DefaultTrackSelector,
    qualityMenuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        onClick = remember(trackSelector) {
            {
                // Only TRACK_TYPE_VIDEO overrides are cleared, so audio and text overrides stay in
                // place.
                trackSelector.setParameters(
                    trackSelector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
                )
                selectedQualityLabel.value = "Auto"
                qualityMenuOpen.value = false
            }
        },
        text = { AutoQualityLabel(selectedQualityLabel) }
    )
    // One item per pair; only the label half is used.
    availableQualities.value.forEach { (label, _) ->
        DropdownMenuItem(
            onClick = remember(label, player, trackSelector) {
                {
                    // "1080p" becomes 1080; a label without a number, such as "HD", gives null, so
                    // no override is set, yet the label is still recorded below.
                    val targetHeight = label.removeSuffix("p").toIntOrNull()
                    for (group in player.currentTracks.groups) {
                        if (group.type == C.TRACK_TYPE_VIDEO) {
                            for (i in 0 until group.length) {
                                val format = group.getTrackFormat(i)
                                // setOverrideForType replaces any earlier video override, so if
                                // several tracks share the height, the last one visited wins.
                                if (targetHeight != null && format.height == targetHeight) {
                                    trackSelector.setParameters(
                                        trackSelector.buildUponParameters()
                                            .setOverrideForType(
                                                TrackSelectionOverride(group.mediaTrackGroup, i)
                                            )
                                            .build()
                                    )
                                }
                            }
                        }
                    }
                    selectedQualityLabel.value = label
                    qualityMenuOpen.value = false
                }
            },
            text = { QualityItemLabel(label, selectedQualityLabel) }
        )
    }
}
