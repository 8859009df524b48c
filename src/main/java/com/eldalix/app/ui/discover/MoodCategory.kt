/*
 * Describes one mood card: its id, display text, a genre key, gradient colors and artwork.
 */
package com.eldalix.app.ui.discover

data class MoodCategory(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val genre: String,
    val gradientStart: Long,  // ARGB color value
    val gradientEnd: Long,
    val imageRes: Int
)
