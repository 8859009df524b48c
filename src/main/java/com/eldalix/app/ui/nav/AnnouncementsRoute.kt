/*
 * Binds the announcements screen to navigation. It passes the screen the view model and two
 * callbacks: links push the web view route, and items open their detail page through openDetail.
 */
package com.eldalix.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.announcements.AnnouncementsScreen
import com.eldalix.app.ui.announcements.AnnouncementsViewModel

@Composable
fun AnnouncementsScreenRoute(navController: NavHostController) {
    val vm: AnnouncementsViewModel = viewModel()
    // The lambda is keyed on navController, so it survives recomposition and is rebuilt only when
    // the controller changes.
    val onOpenLink = remember(navController) {
        { url: String ->
            navController.navigate(Screen.WebView.route(url))
        }
    }
    val onOpenDetail = remember(navController) {
        { item: MediaItem -> openDetail(navController, item) }
    }

    AnnouncementsScreen(
        viewModel = vm,
        onOpenUrl = onOpenLink,
        onOpenItem = onOpenDetail
    )
}
