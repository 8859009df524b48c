/*
 * Renders the search destination: it gets a SearchViewModel and gives SearchScreen a callback that
 * forwards a picked MediaItem, with the shared controller, to openDetail.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.search.SearchScreen
import com.eldalix.app.ui.search.SearchViewModel

internal class FszNavHostSearchDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val vm: SearchViewModel = viewModel()
        // Keyed on navController, so the lambda is rebuilt only when the controller changes and
        // SearchScreen otherwise keeps one stable callback.
        val onOpen: (MediaItem) -> Unit = remember(navController) {
            { item: MediaItem -> openDetail(navController, item) }
        }
        SearchScreen(vm, onOpen)
    }
}
