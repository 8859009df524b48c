/*
 * Supplies the download gate route's content: DownloadGateScreen with its own view model, plus a
 * back action that pops the navigation stack.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.download.DownloadGateScreen
import com.eldalix.app.ui.download.DownloadGateViewModel

/**
 * The back stack entry goes unused; viewModel() takes the store owner NavHost provides, normally
 * this entry, so the view model is dropped once it is popped.
 */
internal fun DownloadGateDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val vm: DownloadGateViewModel = viewModel()
    DownloadGateScreen(
        viewModel = vm,
        onBack = { navController.popBackStack() }
    )
}
