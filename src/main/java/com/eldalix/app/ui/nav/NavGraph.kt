package com.eldalix.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.ui.home.HomeScreen
import com.eldalix.app.ui.home.HomeViewModel

/**
 * Order here is the order of the bottom navigation items; Home is also the start destination.
 */
val bottomNavDestinations: List<Screen> = listOf(
    Screen.Home, Screen.Movies, Screen.Tv, Screen.Discover, Screen.Search, Screen.Profile,
)

@Composable
fun FszNavHost(navController: NavHostController = rememberNavController()) {
    // Shared by every destination so that all item taps build the detail route the same way from
    // type and id.
    fun openDetail(item: MediaItem) {
        navController.navigate(Screen.Detail.route(item.type, item.id))
    }

    // The graph is built once per composition; every destination below must have a distinct route.
    NavHost(navController = navController, startDestination = Screen.Home.route) {

        composable(Screen.Home.route) {
            // viewModel() is scoped to this back stack entry, so each visit to Home gets a view
            // model that lasts until the entry is popped.
            val vm: HomeViewModel = viewModel()
            HomeScreen(
                vm = vm,
                onOpen = ::openDetail,
                onAnnouncements = { navController.navigate(Screen.Announcements.route) },
                onWebView = { navController.navigate(Screen.WebView.route(it)) },
                onResume = { navController.navigate(Screen.MyList.route) },
            )
        }

        composable(Screen.Movies.route) {
            val vm: MoviesViewModel = viewModel()
            MoviesScreen(
                vm = vm,
                filmSeceneKey = it.arguments?.getString("filter"),
                onOpen = { item -> openDetail(item) },
            )
        }

        composable(Screen.Tv.route) {
            val vm: TvViewModel = viewModel()
            TvScreen(
                vm = vm,
                tvTurSceneKey = it.arguments?.getString("filter"),
                onOpen = { item -> openDetail(item) },
            )
        }

        composable(Screen.Discover.route) {
            val vm: DiscoverViewModel = viewModel()
            DiscoverScreen(
                vm = vm,
                initialQuery = it.arguments?.getString("q"),
                onOpen = { item -> openDetail(item) },
                onProfileLogin = { navController.navigate(Screen.Profile.route) },
            )
        }

        // Only this destination declares "q", as optional with a null default, so a search route
        // without a query still matches.
        composable(Screen.Search.route, arguments = listOf(navArgument("q") {
            type = NavType.StringType; nullable = true; defaultValue = null
        })) {
            val vm: SearchViewModel = viewModel()
            SearchScreen(
                vm = vm,
                onOpen = { openDetail(it) },
                onAnnouncements = { navController.navigate(Screen.Announcements.route) },
                profileRoute = Screen.Profile.route,
            )
        }

        composable(Screen.Profile.route) {
            val vm: ProfileViewModel = viewModel()
            ProfileScreen(
                vm = vm,
                onOpen = { item -> openDetail(item) },
                onMyList = { navController.navigate(Screen.MyList.route) },
                onChat = { navController.navigate(Screen.Chat.route) },
                onAnnouncements = { navController.navigate(Screen.Announcements.route) },
                onLogout = { navController.navigate(Screen.Home.route) },
            )
        }

        composable(Screen.PasswordReset.route) {
            // The view model type is inferred from the screen's parameter.
            PasswordResetScreen(vm = viewModel(), onBack = { navController.popBackStack() })
        }

        composable(Screen.MyList.route) {
            val vm: MyListViewModel = viewModel()
            MyListScreen(vm = vm, onOpen = { openDetail(it) })
        }

        composable(Screen.Chat.route) { ChatScreen(vm = viewModel()) }

        composable(Screen.Announcements.route) {
            val vm: AnnouncementsViewModel = viewModel()
            AnnouncementsScreen(vm = vm, onOpenMedia = ::openDetail)
        }

        // Both parts are declared as strings, so the detail screen must convert the id itself if
        // it needs a number.
        composable(
            Screen.Detail.route,
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("id") { type = NavType.StringType },
            ),
        ) {
            val vm: DetailViewModel = viewModel()
            DetailScreen(
                vm = vm,
                onOpen = { item -> openDetail(item) },
                onPlayEmbed = { title, url ->
                    navController.navigate(Screen.Player.route(title, url))
                },
                onDownloadGate = { type, id, title, quality, url ->
                    navController.navigate(
                        Screen.DownloadGate.route(
                            type,
                            id,
                            title,
                            quality,
                            url
                        )
                    )
                },
                onBack = { navController.popBackStack() },
            )
        }

        composable(
            Screen.Player.route,
            arguments = listOf(
                navArgument("title") { type = NavType.StringType },
                navArgument("url") { type = NavType.StringType },
            ),
        ) {
            // Missing title or url fall back to empty strings rather than failing here.
            PlayerScreen(
                title = it.arguments?.getString("title") ?: "",
                url = it.arguments?.getString("url") ?: "",
                onBack = { navController.popBackStack() },
            )
        }

        composable(
            Screen.DownloadGate.route,
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("id") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("quality") { type = NavType.StringType },
                navArgument("url") { type = NavType.StringType },
            ),
        ) {
            val vm: DownloadGateViewModel = viewModel()
            DownloadGateScreen(
                vm = vm,
                args = DownloadArgs(
                    contentType = it.arguments?.getString("type") ?: "",
                    contentId = (it.arguments?.getString("id") ?: "").toIntOrNull() ?: 0,
                    title = it.arguments?.getString("title") ?: "",
                    quality = it.arguments?.getString("quality") ?: "",
                    url = it.arguments?.getString("url") ?: "",
                ),
                onBack = { navController.popBackStack() },
            )
        }

        // The url is passed as a path argument, so the caller's route builder must keep it intact
        // inside one segment.
        composable(
            Screen.WebView.route,
            arguments = listOf(navArgument("url") { type = NavType.StringType }),
        ) {
            WebViewScreen(
                url = it.arguments?.getString("url") ?: "",
                onBack = { navController.popBackStack() },
            )
        }
    }
}
