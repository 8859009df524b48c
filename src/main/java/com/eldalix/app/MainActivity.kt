/*
 * Hosts the app's single activity, which sets up the config, access, watchlist and ad singletons
 * before composing the UI and sends a heartbeat once a minute while the activity is started.
 * AppRoot picks light or dark from a stored preference, falling back to the system setting. It
 * shows a spinner while the site config loads, then a maintenance screen if the config turns it
 * on, and otherwise the main navigation with an ad banner for users who are not ad-free. MainApp
 * owns the nav controller and shows a bottom bar only on top-level routes. NetflixBottomNav,
 * iconFor and labelFor draw that bar.
 */
package com.eldalix.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import com.eldalix.app.ads.StartIoAds
import com.eldalix.app.ads.StartIoBanner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.eldalix.app.data.access.AccessManager
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.device.DeviceIdStore
import com.eldalix.app.data.model.HeartbeatRequest
import com.eldalix.app.updater.UpdatePrompt
import kotlinx.coroutines.launch
import com.eldalix.app.data.siteconfig.SiteConfigManager
import com.eldalix.app.data.watchlist.WatchlistManager
import com.eldalix.app.ui.theme.EldaLixTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.eldalix.app.ui.nav.FszNavHost
import com.eldalix.app.ui.nav.Screen
import com.eldalix.app.ui.nav.bottomNavDestinations
import com.eldalix.app.ui.theme.NetflixMuted
import com.eldalix.app.ui.theme.NetflixRed
import com.eldalix.app.ui.theme.NetflixStroke

/**
 * Caps the spinner. Together with MIN_LOADING_MS it leaves at most 4000 - 900 = 3100 ms of waiting
 * for the config.
 */
private const val MAX_LOADING_MS = 4000L
private const val MIN_LOADING_MS = 900L
/**
 * These are internal so other code in the module can write the theme key that AppRoot listens for.
 */
internal const val PREFS_NAME = "fsz_native"
internal const val PREF_THEME_MODE = "theme_mode"
/**
 * Because the delay follows each request, beats are one minute apart plus however long the request
 * takes.
 */
private const val HEARTBEAT_MS = 60_000L

class MainActivity : ComponentActivity() {
    /**
     * The managers are initialised here before setContent, so that comes ahead of AppRoot
     * collecting their flows on first composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteConfigManager.init(this)
        AccessManager.init(this)
        WatchlistManager.init(this)
        StartIoAds.init(this)
        setContent { AppRoot() }
        // Counts this device as active while the app is on screen; a missed beat is not retried.
        lifecycleScope.launch {
            // The block is cancelled on stop and started again on the next start, so the first
            // beat after returning to the app goes out at once.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val deviceId = DeviceIdStore(this@MainActivity).get()
                while (true) {
                    // Login state is read fresh on each beat, so a login or logout shows up in the
                    // next heartbeat.
                    val loggedIn = TokenStore(this@MainActivity).tokenFlow.first() != null
                    // runCatching keeps a failed request from ending the loop.
                    runCatching { ApiClient.service.postHeartbeat(HeartbeatRequest(deviceId, "android", loggedIn)) }
                    delay(HEARTBEAT_MS)
                }
            }
        }
    }
}

@Composable
private fun AppRoot() {
    val context = LocalContext.current
    // It is remembered so the same instance is used to register and unregister the listener.
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    // The value is null when the user has never chosen a theme.
    var themeMode by remember { mutableStateOf(prefs.getString(PREF_THEME_MODE, null)) }
    // A theme chosen in Profile applies at once.
    DisposableEffect(prefs) {
        // The same listener object must be passed to unregister in onDispose, so it is held in a
        // local.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == PREF_THEME_MODE) themeMode = p.getString(key, null)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Any value other than "dark" or "light", including null, follows the system setting.
    val darkTheme = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    EldaLixTheme(darkTheme = darkTheme) {
        // These are collected inside the theme, so a change to the config or to ad-free status
        // recomposes the branch below.
        val config by SiteConfigManager.config.collectAsState()
        val adFree by AccessManager.adFree.collectAsState()
        var loading by remember { mutableStateOf(true) }
        // It runs once per entry into composition, and loading is never set back to true. Later
        // config changes therefore switch straight between maintenance and the main app.
        LaunchedEffect(Unit) {
            // At least MIN_LOADING_MS, then until the config is ready, but never past MAX_LOADING_MS.
            delay(MIN_LOADING_MS)
            // A timeout returns null, which is ignored. If the config is ready at 0.3 s, the
            // spinner ends at 0.9 s. If it is ready at 2 s, the spinner ends at 2 s. If it is
            // never ready, the spinner ends at 4 s with whatever config is current.
            withTimeoutOrNull(MAX_LOADING_MS - MIN_LOADING_MS) { SiteConfigManager.isReady.first { it } }
            loading = false
        }
        when {
            // loading is checked first, so the maintenance screen can only appear once the spinner
            // is done.
            loading -> CenteredMessage {
                CircularProgressIndicator(color = NetflixRed)
            }
            // Maintenance replaces the whole app, navigation and banner included. A blank title
            // falls back to "Maintenance".
            config.maintenanceMode -> CenteredMessage {
                Text(config.maintenanceTitle.ifBlank { "Maintenance" }, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(config.maintenanceMessage, color = NetflixMuted, textAlign = TextAlign.Center)
            }
            else -> Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the app all the height the banner does not take, which keeps
                // the banner pinned below it.
                Box(Modifier.weight(1f)) { MainApp() }
                if (!adFree) StartIoBanner()
            }
        }
        // It sits outside the when, so the update prompt can show over the spinner and the
        // maintenance screen as well.
        UpdatePrompt()
    }
}

@Composable
private fun CenteredMessage(content: @Composable () -> Unit) {
    // It fills the screen with the theme background and centres its content both ways.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
fun MainApp() {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    // The route is null until the nav host has set its first destination.
    val route = backStack?.destination?.route
    // The bar stays visible until a route is known, then only on bottom-nav routes
    val showBar = route == null || bottomNavDestinations.any { it.route == route }
    Scaffold(
        bottomBar = {
            if (showBar) {
                // It is remembered on navController, so the bar receives the same lambda across
                // recompositions.
                val navigate = remember(navController) {
                    { screen: Screen ->
                        // Search's route is a pattern; navigating to it as-is would pass "{q}"
                        // as the query.
                        navController.navigate(if (screen == Screen.Search) Screen.Search.route() else screen.route) {
                            launchSingleTop = true
                            restoreState = true
                            // The stack is cut back to Home before each tab is pushed. With
                            // saveState and restoreState, each tab keeps its own history.
                            // launchSingleTop stops a second tap from stacking a duplicate copy of
                            // the tab.
                            popUpTo(Screen.Home.route) { saveState = true }
                        }
                    }
                }
                NetflixBottomNav(currentRoute = route, onNavigate = navigate)
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
            FszNavHost(navController = navController)
        }
    }
}

@Composable
private fun NetflixBottomNav(currentRoute: String?, onNavigate: (Screen) -> Unit) {
    Column {
        HorizontalDivider(thickness = 0.5.dp, color = NetflixStroke)
        NavigationBar(containerColor = Color.Black, contentColor = NetflixMuted, tonalElevation = 0.dp) {
            bottomNavDestinations.forEach { screen ->
                val selected = currentRoute == screen.route
                // It is keyed on both onNavigate and screen, so each item keeps a stable click
                // lambda until one of them changes.
                val clickAction = remember(onNavigate, screen) { { onNavigate(screen) } }
                NavigationBarItem(
                    selected = selected,
                    onClick = clickAction,
                    icon = { Icon(iconFor(screen), contentDescription = labelFor(screen)) },
                    label = { Text(labelFor(screen)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = NetflixRed,
                        selectedTextColor = NetflixRed,
                        indicatorColor = Color.Transparent,
                        unselectedIconColor = NetflixMuted,
                        unselectedTextColor = NetflixMuted
                    )
                )
            }
        }
    }
}

/**
 * Any Screen without its own icon falls back to the Home icon.
 */
fun iconFor(screen: Screen): ImageVector = when (screen) {
    Screen.Home -> Icons.Filled.Home
    Screen.Movies -> Icons.Filled.Movie
    Screen.Tv -> Icons.Filled.LiveTv
    Screen.Search -> Icons.Filled.Search
    Screen.Discover -> Icons.Filled.Explore
    Screen.Profile -> Icons.Filled.Person
    else -> Icons.Filled.Home
}

/**
 * Any Screen without its own label gets an empty string, which is used for both the label and the
 * content description.
 */
fun labelFor(screen: Screen): String = when (screen) {
    Screen.Home -> "Home"
    Screen.Movies -> "Movies"
    Screen.Tv -> "TV Shows"
    Screen.Search -> "Search"
    Screen.Discover -> "Discover"
    Screen.Profile -> "Profile"
    else -> ""
}
