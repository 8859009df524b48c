/*
 * Renders the password reset destination, whose only navigation is going back: the onBack callback
 * pops the current entry off the controller's back stack.
 */
package com.eldalix.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.eldalix.app.ui.auth.PasswordResetScreen
import com.eldalix.app.ui.auth.PasswordResetViewModel

internal class FszNavHostPasswordResetDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val vm: PasswordResetViewModel = viewModel()
        // Remembered against navController, so the screen gets one stable lambda across
        // recompositions.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        PasswordResetScreen(vm, onBack)
    }
}
