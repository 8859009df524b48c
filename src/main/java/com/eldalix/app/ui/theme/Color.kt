/*
 * Defines the app's fixed color constants: a dark palette, a set of Dark-prefixed aliases that
 * point at those same values, and a light palette with matching role names. Every hex value starts
 * with 0xFF alpha, so all colors are fully opaque.
 */
package com.eldalix.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Netflix Dark Theme (default) ──────────────────────────────────────
val NetflixBlack = Color(0xFF000000)
val NetflixSurface = Color(0xFF1F1F1F)
val NetflixPanel = Color(0xFF2D2D2D)
val NetflixPanel2 = Color(0xFF383838)
val NetflixPanelSoft = Color(0xFF454545)
val NetflixRed = Color(0xFFE50914)
val NetflixRedDark = Color(0xFFB20710)
val NetflixGold = Color(0xFFE5B33A)
val NetflixWhite = Color(0xFFFFFFFF)
val NetflixMuted = Color(0xFFA3A3A3)
val NetflixSubtle = Color(0xFF757575)
val NetflixStroke = Color(0xFF333333)

/**
 * The Dark names reuse the constants above rather than repeating hex values, so editing a base
 * color also changes its Dark alias.
 */
val DarkBlack = NetflixBlack
val DarkSurface = NetflixSurface
val DarkPanel = NetflixPanel
val DarkPanel2 = NetflixPanel2
val DarkPanelSoft = NetflixPanelSoft
val DarkRed = NetflixRed
val DarkRedDark = NetflixRedDark
val DarkGold = NetflixGold
val DarkText = NetflixWhite
val DarkMuted = NetflixMuted
val DarkStroke = NetflixStroke

// ── Netflix Light Theme ───────────────────────────────────────────────
val LightBlack = Color(0xFFF2F2F2)
val LightSurface = Color(0xFFFFFFFF)
val LightPanel = Color(0xFFECECEC)
val LightPanel2 = Color(0xFFE0E0E0)
val LightPanelSoft = Color(0xFFD4D4D4)
/**
 * Both red accents use the same values as the dark palette, so red is identical in both themes.
 */
val LightRed = Color(0xFFE50914)
val LightRedDark = Color(0xFFB20710)
/**
 * Unlike red, gold differs from the dark palette's gold and is a darker shade here.
 */
val LightGold = Color(0xFF9A6B00)
val LightText = Color(0xFF111111)
val LightMuted = Color(0xFF555555)
val LightStroke = Color(0xFFCCCCCC)
