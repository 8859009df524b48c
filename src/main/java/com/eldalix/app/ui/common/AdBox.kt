package com.eldalix.app.ui.common

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.eldalix.app.data.access.AccessManager

/**
 * One SiteConfig HTML ad slot in a small WebView. Nothing shows for a blank slot or an ad-free
 * account; a link tapped inside the ad goes to [onOpenUrl] (the in-app web page).
 */
@Composable
fun AdBox(html: String, onOpenUrl: (String) -> Unit, modifier: Modifier = Modifier) {
    val adFree by AccessManager.adFree.collectAsState()
    // Checked before any WebView is built, so a blank slot or an ad-free account never creates
    // one.
    if (html.isBlank() || adFree) return
    // The client is built once in factory; rememberUpdatedState lets it still reach the latest
    // onOpenUrl.
    val openUrl by rememberUpdatedState(onOpenUrl)
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        request?.url?.toString()?.let(openUrl)
                        // Returning true keeps every navigation out of the slot; links open only
                        // through openUrl.
                        return true
                    }
                }
            }
        },
        update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
        modifier = modifier.fillMaxWidth().height(100.dp),
    )
}
