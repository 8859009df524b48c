/*
 * Adapts the My List destination to the navigation host: each call gets a MyListViewModel from the
 * current ViewModel owner and gives MyListScreen a callback that navigates the held controller to
 * a route string.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldalix.app.ui.mylist.MyListScreen
import com.eldalix.app.ui.mylist.MyListViewModel

internal class NavHostMyListEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel: MyListViewModel = viewModel()
        // Keyed on navController, so recompositions reuse one lambda instance and a new controller
        // yields a new one.
        val navigate: (String) -> Unit = remember(navController) { { route: String -> navController.navigate(route) } }
        MyListScreen(viewModel, navigate)
    }
}
