/*
 * Shows a web page in a WebView under a black top bar with back, rotate and reload actions, and
 * moves HTML5 fullscreen video into a separate FrameLayout. PlayerScreen holds the screen state;
 * PlayerWebView builds the WebView once, stores it in webViewRef, and reports loading, fullscreen
 * and touch events back through callbacks. When the page enters fullscreen, the WebChromeClient
 * puts the video view into the shared container, and PlayerScreen then hides the top bar, requests
 * landscape and hides the system bars. Leaving fullscreen undoes these steps. handleNavigation
 * decides which links leave the WebView for an external app.
 */
package com.eldalix.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.eldalix.app.util.DownloadOpener
import java.util.Locale
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(title: String, url: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    var loading by remember { mutableStateOf(true) }
    var fullscreenVideo by remember { mutableStateOf(false) }
    // Starts at 0 so the reload effect does nothing on first composition, where the page comes
    // from loadUrl in the WebView factory. Each tap on reload increments it, and the changed key
    // makes the effect run again.
    var reloadToken by remember { mutableStateOf(0) }
    var isLandscape by remember { mutableStateOf(false) }
    var showCloseButton by remember { mutableStateOf(false) }

    // Set inside the WebView factory. It stays null until that factory has run, so the reload
    // effect and the close button reach the WebView through safe calls.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Keyed on isLandscape, so each toggle first runs the old onDispose, which requests portrait,
    // and then requests the new orientation. Leaving the screen also falls back to portrait. Only
    // the request itself is wrapped in runCatching; the reset in onDispose is not.
    DisposableEffect(isLandscape) {
        runCatching {
            activity?.requestedOrientation = if (isLandscape) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Leaving the screen from fullscreen video also brings back the system bars and cutout mode.
    DisposableEffect(activity) {
        onDispose { exitImmersivePlayerMode(activity) }
    }

    // Hide the close button again a few seconds after the last touch
    LaunchedEffect(showCloseButton) {
        // The key only changes when the flag flips. Setting it to true while it is already true
        // does not restart the effect, so the 3500 ms count runs from when the button appeared,
        // and touches during that time do not extend it.
        if (showCloseButton) {
            delay(3500)
            showCloseButton = false
        }
    }

    // Passing zero insets means the Scaffold's inner padding comes only from the top bar, and in
    // fullscreen that padding is dropped entirely.
    val noInsets = WindowInsets(0, 0, 0, 0)

    // Remembered, so the same FrameLayout survives recomposition. onShowCustomView fills it with
    // the video view and keeps the engine's CustomViewCallback in its tag. The AndroidView below
    // displays it only while fullscreenVideo is true.
    val customViewContainer = remember {
        FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(android.graphics.Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
        }
    }

    LaunchedEffect(reloadToken) {
        if (reloadToken > 0) {
            webViewRef.value?.reload()
        }
    }

    Scaffold(
        topBar = {
            if (!fullscreenVideo) {
                // Left out during fullscreen video, so the video container can cover the whole
                // screen.
                TopAppBar(
                    title = {
                        Text(
                            text = title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(end = 16.dp)
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    },
                    actions = {
                        IconButton(onClick = { isLandscape = !isLandscape }) {
                            Icon(
                                if (isLandscape) Icons.Filled.ScreenLockPortrait else Icons.Filled.ScreenRotation,
                                contentDescription = "Повернуть"
                            )
                        }
                        IconButton(onClick = { reloadToken++ }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Black,
                        titleContentColor = Color.White,
                        navigationIconContentColor = Color.White,
                        actionIconContentColor = Color.White
                    )
                )
            }
        },
        containerColor = Color.Black,
        contentWindowInsets = noInsets
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .then(if (fullscreenVideo) Modifier else Modifier.padding(inner))
        ) {
            // Stays composed in both modes so the WebView is never recreated when fullscreen
            // starts or ends. In fullscreen the container below is simply drawn over it.
            PlayerWebView(
                url = url,
                customViewContainer = customViewContainer,
                onLoadingChange = { loading = it },
                onFullscreenChange = { fullscreen ->
                    fullscreenVideo = fullscreen
                    if (fullscreen) {
                        // Setting isLandscape here re-keys the orientation effect, so fullscreen
                        // video always ends up in sensor landscape, and leaving it returns to
                        // portrait.
                        isLandscape = true
                        enterImmersivePlayerMode(activity)
                    } else {
                        isLandscape = false
                        exitImmersivePlayerMode(activity)
                    }
                },
                onUserInteract = { showCloseButton = true },
                webViewRef = webViewRef
            )

            // loading starts as true, so the bar shows before the first onPageStarted arrives.
            if (loading && !fullscreenVideo) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Red,
                    trackColor = Color.DarkGray
                )
            }

            if (fullscreenVideo) {
                // Declared after the WebView in the Box, so it is drawn on top and covers the page
                // while the video plays.
                AndroidView(
                    factory = { customViewContainer },
                    modifier = Modifier.fillMaxSize()
                )
                AnimatedVisibility(
                    visible = showCloseButton,
                    modifier = Modifier.align(Alignment.TopEnd),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // The container is cleared before onHideCustomView, and onHideCustomView
                    // clears it again. The second removeAllViews is a no-op, so closing works
                    // whichever path ran first. The page's callback tells the web engine that
                    // fullscreen has ended.
                    IconButton(
                        onClick = {
                            showCloseButton = false
                            customViewContainer.removeAllViews()
                            (customViewContainer.tag as? WebChromeClient.CustomViewCallback)
                                ?.onCustomViewHidden()
                            webViewRef.value?.webChromeClient?.onHideCustomView()
                        }
                    ) {
                        Icon(Icons.Filled.CloseFullscreen, contentDescription = "Свернуть", tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Does nothing when there is no Activity or window, and runCatching swallows any failure. On
 * Android P and later the content may draw into the short-edge display cutout.
 * setDecorFitsSystemWindows(false) lets the layout extend under the bars, and the bars are hidden
 * but come back for a moment on a swipe.
 */
internal fun enterImmersivePlayerMode(activity: Activity?) {
    if (activity == null) return
    val window = activity.window ?: return
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/**
 * Puts the cutout mode back to default and shows the system bars. It is called both when the page
 * leaves fullscreen and when the screen is disposed, so it also runs when fullscreen was never
 * entered.
 */
internal fun exitImmersivePlayerMode(activity: Activity?) {
    if (activity == null) return
    val window = activity.window ?: return
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
private fun PlayerWebView(
    url: String,
    customViewContainer: FrameLayout,
    onLoadingChange: (Boolean) -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
    onUserInteract: () -> Unit,
    webViewRef: MutableState<WebView?>
) {
    // url is only read inside factory, so it is loaded once, when the WebView is created. There is
    // no update block.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(android.graphics.Color.BLACK)
                overScrollMode = View.OVER_SCROLL_NEVER

                // Accepts cookies, including third-party ones for this WebView. A failure here is
                // ignored and page setup goes on.
                runCatching {
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                }

                // Enables JavaScript and DOM storage, allows media to start without a user
                // gesture, and fits wide pages to the viewport with no zoom controls. File access
                // is off, and mixed content is allowed in compatibility mode.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    builtInZoomControls = false
                    displayZoomControls = false
                    allowFileAccess = false
                    allowContentAccess = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }

                // Only ACTION_DOWN counts, giving one call per gesture. Returning false leaves the
                // touch to the WebView, so scrolling and taps still work.
                setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) onUserInteract()
                    false
                }

                // Fullscreen video is moved into the shared container
                webChromeClient = object : WebChromeClient() {
                    // Clears any earlier view first, so the container never holds more than one
                    // video view. The close button is also shown here, so it is visible as soon as
                    // fullscreen starts.
                    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                        customViewContainer.removeAllViews()
                        // Kept for the close button, which must hand it back to the engine.
                        customViewContainer.tag = callback
                        customViewContainer.addView(
                            view,
                            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        )
                        onFullscreenChange(true)
                        customViewContainer.isFocusable = true
                        customViewContainer.requestFocus()
                        onUserInteract()
                    }
                    // Also reached from the close button through webViewRef. Clearing the
                    // container again in that case changes nothing.
                    override fun onHideCustomView() {
                        customViewContainer.removeAllViews()
                        onFullscreenChange(false)
                        webViewRef.value?.visibility = View.VISIBLE
                        webViewRef.value?.requestFocus()
                    }
                }

                webViewClient = object : WebViewClient() {
                    // With no request or URL it returns false and the WebView loads the link
                    // itself. Otherwise handleNavigation decides.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val target = request?.url?.toString() ?: return false
                        return handleNavigation(context, target)
                    }
                    override fun onPageStarted(view: WebView?, pageUrl: String?, favicon: android.graphics.Bitmap?) {
                        onLoadingChange(true)
                    }
                    override fun onPageFinished(view: WebView?, pageUrl: String?) {
                        onLoadingChange(false)
                    }
                }

                // When guessFileName returns null, the fixed fallback name is used. The URL,
                // context and name are then passed to DownloadOpener.beginDownloadOrOpen.
                setDownloadListener { downloadUrl, _, contentDisposition, mimetype, _ ->
                    val filename = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype) ?: "fsz_video.mp4"
                    DownloadOpener.beginDownloadOrOpen(context, downloadUrl, filename)
                }

                // Assigned before loadUrl, so the reference exists by the time any page callback
                // fires.
                webViewRef.value = this
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize(),
        // Leaving the screen stops the page's media and scripts and frees the WebView.
        onRelease = { it.destroy() }
    )
}

/**
 * Lowercases with Locale.ROOT only to match prefixes and passes the original url on. For example,
 * "TEL:123" becomes "tel:123", matches, is opened externally and returns true, so the WebView does
 * not load it. Any other URL returns false and stays inside the WebView. The t.me prefixes need
 * the trailing slash to match.
 */
internal fun handleNavigation(context: Context, url: String): Boolean {
    val value = url.lowercase(Locale.ROOT)
    return when {
        value.startsWith("tel:") || value.startsWith("mailto:") || value.startsWith("tg:") ||
            value.startsWith("https://t.me/") || value.startsWith("http://t.me/") -> {
            DownloadOpener.openExternalUrl(context, url); true
        }
        else -> false
    }
}
