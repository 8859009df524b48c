package com.eldalix.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Theme-aware color set.
 *
 * Surface, accent and text colors differ per theme.
 */
@Immutable
data class FszColors(
    // Surface / background
    val panel: Color,
    val panel2: Color,
    val panelSoft: Color,
    // Accent
    val red: Color,
    val gold: Color,
    // Text and strokes
    val muted: Color,
    val subtle: Color,
    val stroke: Color,
)
