package com.eldalix.app.ui.nav

import androidx.navigation.NavHostController
import com.eldalix.app.data.model.MediaItem

fun openDetail(navController: NavHostController, item: MediaItem) {
    // The route is keyed by type plus id, since an id alone does not tell a movie from a show.
    navController.navigate(Screen.Detail.route(item.type, item.id))
}

/**
 * Holds the controller so detail navigation can be passed as a plain function value to callers.
 */
internal class OpenDetailReference(
    private val navController: NavHostController
) : Function1<MediaItem, Unit> {
    override fun invoke(item: MediaItem) {
        openDetail(navController, item)
    }
}
