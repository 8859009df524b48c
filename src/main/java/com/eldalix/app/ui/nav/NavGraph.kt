/*
 * Builds the app's single navigation graph, which starts at the home route and maps each Screen
 * route to the composable shown for it. Home's callbacks and the local openDetail helper turn user
 * actions into navigate calls on the shared controller. Several destinations are objects built
 * from that controller and called with the composable scope and the back stack entry. Each
 * navArgument list here has to match the placeholders in its Screen route, or the entry's
 * arguments will not resolve.
 */
package com.eldalix.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.chat.ChatScreen
import com.eldalix.app.ui.home.HomeScreen
import com.eldalix.app.ui.home.HomeViewModel

/**
 * Six top-level screens in a fixed order, exposed for other code to read.
 */
val bottomNavDestinations: List<Screen> = listOf(
    Screen.Home, Screen.Movies, Screen.Tv, Screen.Discover, Screen.Search, Screen.Profile,
)

@Composable
fun FszNavHost(navController: NavHostController = rememberNavController()) {
    // A local function so that Home can pass it as a reference; it builds the detail route from
    // the item's type and id.
    fun openDetail(item: MediaItem) {
        navController.navigate(Screen.Detail.route(item.type, item.id))
    }

    NavHost(navController = navController, startDestination = Screen.Home.route) {

        composable(Screen.Home.route) {
            // viewModel() ties the HomeViewModel to this back stack entry, so it survives
            // recomposition while Home stays on the stack.
            val vm: HomeViewModel = viewModel()
            HomeScreen(
                vm = vm,
                onOpen = ::openDetail,
                onAnnouncements = { navController.navigate(Screen.Announcements.route) },
                onWebView = { navController.navigate(Screen.WebView.route(it)) },
                onResume = { navController.navigate(Screen.MyList.route) },
            )
        }

        // The destination object is built once, when the graph is built, and is passed directly as
        // the content lambda.
        composable(Screen.Movies.route, content = MoviesGridDestination(navController))

        composable(Screen.Tv.route, content = TvGridDestination(navController))

        composable(Screen.Discover.route) {
            // Keyed on navController, so the object is rebuilt only if the controller changes; it
            // receives the composable scope and the back stack entry.
            val destination = remember(navController) { FszNavHostDiscoverDestination(navController) }
            destination.invoke(this, it)
        }

        // q is nullable and defaults to null, so search can be opened with no query.
        composable(Screen.Search.route, arguments = listOf(navArgument("q") {
            type = NavType.StringType; nullable = true; defaultValue = null
        })) {
            val destination = remember(navController) { FszNavHostSearchDestination(navController) }
            destination.invoke(this, it)
        }

        composable(Screen.Profile.route) {
            val destination = remember(navController) { FszNavHostAuthDestination(navController) }
            destination.invoke(this, it)
        }

        composable(Screen.PasswordReset.route) {
            val destination = remember(navController) { FszNavHostPasswordResetDestination(navController) }
            destination.invoke(this, it)
        }

        composable(Screen.MyList.route) {
            val destination = remember(navController) { NavHostMyListEntry(navController) }
            destination(this, it)
        }

        composable(Screen.Chat.route) { ChatScreen(vm = viewModel()) }

        composable(Screen.Announcements.route) { AnnouncementsScreenRoute(navController) }

        composable(
            Screen.Detail.route,
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("id") { type = NavType.StringType },
            ),
        ) { DetailScreenRoute(navController, it) }

        composable(
            Screen.Player.route,
            arguments = listOf(
                navArgument("title") { type = NavType.StringType },
                navArgument("url") { type = NavType.StringType },
            ),
        ) { PlayerScreenRoute(navController, it) }

        // None of the five arguments has a default, so every one must appear in the route.
        composable(
            Screen.DownloadGate.route,
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("id") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("quality") { type = NavType.StringType },
                navArgument("url") { type = NavType.StringType },
            ),
            content = DownloadGateDestination(navController),
        )

        composable(
            Screen.WebView.route,
            arguments = listOf(navArgument("url") { type = NavType.StringType }),
            content = WebViewDestination(navController),
        )
    }
}
