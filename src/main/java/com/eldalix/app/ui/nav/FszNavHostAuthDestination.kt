/*
 * Renders the auth destination of the nav host: it gets an AuthViewModel and gives AuthScreen
 * three callbacks, each pushing one fixed route (password reset, my list or chat) onto the shared
 * NavHostController.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.eldalix.app.ui.auth.AuthScreen
import com.eldalix.app.ui.auth.AuthViewModel

internal class FszNavHostAuthDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val vm: AuthViewModel = viewModel()
        // Keyed on navController, so each lambda keeps its identity across recompositions and
        // AuthScreen gets stable callbacks until the controller itself changes.
        val onPasswordReset: () -> Unit = remember(navController) {
            { navController.navigate(Screen.PasswordReset.route) }
        }
        val onMyList: () -> Unit = remember(navController) {
            { navController.navigate(Screen.MyList.route) }
        }
        val onChat: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Chat.route) }
        }
        AuthScreen(
            vm,
            onPasswordReset,
            onMyList,
            onChat,
        )
    }
}
