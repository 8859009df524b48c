package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.webview.WebViewScreen

/**
 * Navigation has already decoded the url argument once, which undoes Screen.WebView.route; a
 * missing argument yields an empty string rather than null.
 */
internal fun WebViewDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val url = backStackEntry.arguments?.getString("url") ?: ""
    WebViewScreen(
        url = url,
        onBack = { navController.popBackStack() }
    )
}
