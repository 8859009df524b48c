package com.eldalix.app.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Restores portrait orientation when the effect is disposed; failures are ignored.
 */
internal fun DisposableEffectScope.ActivityOrientationReset(activity: Activity?): DisposableEffectResult =
    onDispose {
        // Orientation changes can throw during teardown; the failure is swallowed so disposal
        // still completes.
        runCatching {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
