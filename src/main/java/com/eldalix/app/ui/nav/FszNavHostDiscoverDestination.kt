/*
 * Renders the discover destination: DiscoverScreen reports a chosen MoodCategory, and the callback
 * turns that category's genre into a Search route and navigates there.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.eldalix.app.ui.discover.DiscoverScreen
import com.eldalix.app.ui.discover.DiscoverViewModel
import com.eldalix.app.ui.discover.MoodCategory

internal class FszNavHostDiscoverDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val vm: DiscoverViewModel = viewModel()
        // Remembered per navController, so the callback stays the same object between
        // recompositions; picking a category passes its genre into Screen.Search.route to build
        // the target.
        val onCategory: (MoodCategory) -> Unit = remember(navController) {
            { category: MoodCategory ->
                navController.navigate(Screen.Search.route(category.genre))
            }
        }
        DiscoverScreen(vm, onCategory)
    }
}
