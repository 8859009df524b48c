/*
 * Shows a player for the title and URL carried in the back-stack entry's arguments. HLS or direct
 * video URLs go to the custom player and other URLs go to PlayerScreen. Both close by popping the
 * back stack.
 */
package com.eldalix.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.player.CustomVideoPlayerScreen
import com.eldalix.app.ui.player.HlsFormat
import com.eldalix.app.ui.player.PlayerScreen

@Composable
fun PlayerScreenRoute(navController: NavHostController, entry: NavBackStackEntry) {
    val args = entry.arguments
    // A missing bundle or key falls back to an empty string, so both screens always receive
    // non-null text.
    val title = args?.getString("title") ?: ""
    val url = args?.getString("url") ?: ""
    val onClose = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    // HLS streams and direct video files use the custom player; anything else goes to PlayerScreen.
    if (HlsFormat.isHlsUrl(url) || HlsFormat.isDirectVideoUrl(url)) {
        CustomVideoPlayerScreen(title = title, url = url, onClose = onClose)
    } else {
        PlayerScreen(title = title, url = url, onBack = onClose)
    }
}
