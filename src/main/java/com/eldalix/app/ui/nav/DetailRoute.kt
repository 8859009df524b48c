/*
 * Binds the detail screen to navigation. It uses a view model scoped to this back-stack entry and
 * turns each screen action into a route push, or into a pop for back. Play and download requests
 * with a blank URL are dropped without navigating. Downloads go to the download gate route with
 * the type, post id, title, link quality and URL.
 */
package com.eldalix.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.data.model.DownloadLink
import com.eldalix.app.ui.detail.DetailScreen
import com.eldalix.app.ui.detail.DetailViewModel

@Composable
fun DetailScreenRoute(navController: NavHostController, entry: NavBackStackEntry) {
    // Scoping to the entry gives each detail destination on the back stack its own view model, so
    // stacked detail pages keep separate state.
    val vm: DetailViewModel = viewModel(viewModelStoreOwner = entry)
    // popBackStack returns a Boolean, and the trailing Unit makes the lambda fit a callback that
    // returns Unit.
    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onPlay = remember(navController) {
        { title: String, url: String ->
            if (url.isNotBlank()) {
                navController.navigate(Screen.Player.route(title, url))
            }
            Unit
        }
    }
    val onOpenUrl = remember(navController) {
        { url: String ->
            navController.navigate(Screen.WebView.route(url))
            Unit
        }
    }
    val onSearchGenre = remember(navController) {
        { query: String ->
            navController.navigate(Screen.Search.route(query))
            Unit
        }
    }
    val onDownload = remember(navController) {
        { downloadType: String, postId: String, postTitle: String, link: DownloadLink ->
            if (link.url.isNotBlank()) {
                navController.navigate(
                    Screen.DownloadGate.route(
                        downloadType,
                        postId,
                        postTitle,
                        link.quality,
                        link.url
                    )
                )
            }
            Unit
        }
    }

    DetailScreen(
        viewModel = vm,
        onBack = onBack,
        onPlay = onPlay,
        onOpenUrl = onOpenUrl,
        onSearchGenre = onSearchGenre,
        onDownload = onDownload
    )
}
