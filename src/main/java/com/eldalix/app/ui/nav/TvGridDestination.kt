/*
 * Supplies the TV grid route's content, wired like the movies grid but backed by TvGridViewModel.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.grid.GridScreen
import com.eldalix.app.ui.grid.TvGridViewModel

/**
 * viewModel() keys by class by default, so this and MoviesGridViewModel stay separate instances
 * even under one store owner.
 */
internal fun TvGridDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val vm: TvGridViewModel = viewModel()
    GridScreen(
        viewModel = vm,
        onOpenDetail = { openDetail(navController, it) },
        onOpenWebView = { url -> navController.navigate(Screen.WebView.route(url)) }
    )
}
