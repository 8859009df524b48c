/*
 * Supplies the movies grid route's content, feeding MoviesGridViewModel to the shared GridScreen
 * and turning its callbacks into navigation to a detail page or a web view.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.grid.GridScreen
import com.eldalix.app.ui.grid.MoviesGridViewModel

/**
 * Each callback pushes a new destination; the url is passed through Screen.WebView.route before
 * navigate.
 */
internal fun MoviesGridDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val vm: MoviesGridViewModel = viewModel()
    GridScreen(
        viewModel = vm,
        onOpenDetail = { openDetail(navController, it) },
        onOpenWebView = { url -> navController.navigate(Screen.WebView.route(url)) }
    )
}
