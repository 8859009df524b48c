/*
 * Hosts a Start.io Banner view inside Compose. AndroidView builds it once in the factory, and the
 * default modifier fills the width.
 */
package com.eldalix.app.ads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.startapp.sdk.ads.banner.Banner

@Composable
fun StartIoBanner(modifier: Modifier = Modifier.fillMaxWidth()) {
    AndroidView(
        factory = { ctx -> Banner(ctx) },
        modifier = modifier,
    )
}
