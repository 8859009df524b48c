package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.webview.WebViewScreen
import java.net.URLDecoder

/**
 * The url argument arrives percent-encoded and is decoded as UTF-8 here; a missing argument yields
 * an empty string rather than null.
 */
internal fun WebViewDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val encoded = backStackEntry.arguments?.getString("url") ?: ""
    WebViewScreen(
        url = URLDecoder.decode(encoded, "UTF-8"),
        onBack = { navController.popBackStack() }
    )
}
