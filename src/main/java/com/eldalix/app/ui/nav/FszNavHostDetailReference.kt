/*
 * Adapts openDetail into a plain (MediaItem) -> Unit bound to the held controller.
 */
package com.eldalix.app.ui.nav

import androidx.navigation.NavHostController

import com.eldalix.app.data.model.MediaItem

internal class FszNavHostDetailReference(
    private val navController: NavHostController
) : Function1<MediaItem, Unit> {
    override fun invoke(media: MediaItem) {
        openDetail(navController, media)
    }
}
