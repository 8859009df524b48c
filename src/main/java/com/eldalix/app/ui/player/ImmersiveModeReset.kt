package com.eldalix.app.ui.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Leaves immersive mode when the effect is disposed.
 */
internal fun DisposableEffectScope.ImmersiveModeReset(activity: Activity): DisposableEffectResult =
    onDispose { activity.exitImmersiveMode() }
