package com.eldalix.app.ui.nav

import androidx.navigation.NavHostController
import com.eldalix.app.data.model.MediaItem

fun openDetail(navController: NavHostController, item: MediaItem) {
    // The route is keyed by site plus id, since an id alone is not enough to find the item.
    navController.navigate(Screen.Detail.route(item.site, item.id))
}
