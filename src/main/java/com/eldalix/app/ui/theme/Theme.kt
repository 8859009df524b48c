/*
 * Builds the app's Material 3 theme from one flag, darkTheme. That flag picks both a standard
 * color scheme and a matching FszColors palette of extra colors. The palette is exposed through
 * LocalFszColors, and content is wrapped in MaterialTheme with one shared typography. Inside
 * EldaLixTheme, composables read standard roles from MaterialTheme.colorScheme and the extra
 * colors from LocalFszColors.current. Text styles are the same in both modes.
 */
package com.eldalix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The default palette is the dark set, so a composable read outside EldaLixTheme gets dark
 * colors and does not crash. It must stay equal to the dark branch in EldaLixTheme, or
 * previews and themed screens will disagree.
 */
val LocalFszColors = compositionLocalOf {
    FszColors(
        panel = NetflixPanel,
        panel2 = NetflixPanel2,
        panelSoft = NetflixPanelSoft,
        red = NetflixRedDark,
        gold = NetflixGold,
        muted = NetflixMuted,
        subtle = NetflixSubtle,
        stroke = NetflixStroke
    )
}

/**
 * All four surfaceContainer roles are black and surfaceTint is transparent. Elevated Material 3
 * parts that use these roles or tonal tint therefore draw flat black instead of a lighter tinted
 * surface.
 */
private val FszDarkScheme = darkColorScheme(
    primary = NetflixRed,
    onPrimary = Color.White,
    background = NetflixBlack,
    onBackground = NetflixWhite,
    surface = NetflixSurface,
    onSurface = NetflixWhite,
    surfaceVariant = NetflixPanel,
    onSurfaceVariant = NetflixMuted,
    surfaceTint = Color.Transparent,
    outline = NetflixStroke,
    surfaceContainer = Color.Black,
    surfaceContainerHigh = Color.Black,
    surfaceContainerLow = Color.Black,
    surfaceContainerLowest = Color.Black
)

/**
 * Only nine roles are set here. Every other role, surfaceTint and the container roles included,
 * keeps the lightColorScheme default, so light elevated surfaces still get the library's tonal
 * tint.
 */
private val FszLightScheme = lightColorScheme(
    primary = LightRed,
    onPrimary = Color.White,
    background = LightBlack,
    onBackground = LightText,
    surface = LightSurface,
    onSurface = LightText,
    surfaceVariant = LightPanel,
    onSurfaceVariant = LightMuted,
    outline = LightStroke
)

// ═══════════════════════════════════════════════════════════════
//  TYPOGRAPHY
// ═══════════════════════════════════════════════════════════════

private val FszTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 32.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp
    ),
    displayMedium = TextStyle(
        fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.3).sp
    ),
    headlineLarge = TextStyle(
        fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp
    ),
    headlineMedium = TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.1).sp
    ),
    headlineSmall = TextStyle(
        fontSize = 17.sp, fontWeight = FontWeight.Bold
    ),
    titleLarge = TextStyle(
        fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.1.sp
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold
    ),
    titleSmall = TextStyle(
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Normal
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Normal
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp, fontWeight = FontWeight.Normal
    ),
    labelLarge = TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp
    )
)

/**
 * A caller can pass darkTheme to force one mode, for example in a preview. Both the Material
 * scheme and the extra palette switch together.
 */
@Composable
fun EldaLixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(), // Auto-détection du thème du smartphone
    content: @Composable () -> Unit
) {
    val scheme = if (darkTheme) FszDarkScheme else FszLightScheme
    // The light palette has no separate subtle color: subtle reuses LightMuted, so muted and
    // subtle text look the same in light mode.
    val fszColors = if (darkTheme) FszColors(
        panel = NetflixPanel, panel2 = NetflixPanel2, panelSoft = NetflixPanelSoft,
        red = NetflixRedDark, gold = NetflixGold, muted = NetflixMuted,
        subtle = NetflixSubtle, stroke = NetflixStroke
    ) else FszColors(
        panel = LightPanel, panel2 = LightPanel2, panelSoft = LightPanelSoft,
        red = LightRedDark, gold = LightGold, muted = LightMuted,
        subtle = LightMuted, stroke = LightStroke
    )

    // LocalFszColors is provided outside MaterialTheme so that content sees both the extra palette
    // and the Material scheme. Because it was made with compositionLocalOf, a change of darkTheme
    // recomposes only the composables that read LocalFszColors.current.
    CompositionLocalProvider(LocalFszColors provides fszColors) {
        // The same FszTypography is passed in both modes. Only the colors change with darkTheme.
        MaterialTheme(
            colorScheme = scheme,
            typography = FszTypography,
            content = content
        )
    }
}
