/*
 * Lists the app's navigation destinations as a sealed set of objects, each holding a route
 * pattern; destinations with arguments add a route() builder that fills the pattern's placeholders
 * with concrete values.
 */
package com.eldalix.app.ui.nav

import android.net.Uri
import java.net.URLEncoder

sealed class Screen(val route: String) {
    data object Home : Screen("home")
    data object Discover : Screen("discover")
    data object Movies : Screen("movies")
    data object Tv : Screen("tv")
    data object Search : Screen("search?q={q}") {
        /**
         * Without a query the bare "search" route is returned; URLEncoder uses form encoding, so
         * "a b" becomes "search?q=a+b".
         */
        fun route(query: String? = null): String =
            if (query != null) "search?q=${URLEncoder.encode(query, "UTF-8")}" else "search"
    }

    data object MyList : Screen("my-list")

    data object Profile : Screen("profile")

    data object Chat : Screen("chat")

    data object Announcements : Screen("announcements")

    data object Detail : Screen("detail/{type}/{id}") {
        /**
         * Type and id go in unencoded, so neither may contain a slash or the route stops matching
         * the pattern.
         */
        fun route(type: String, id: String) = "detail/$type/$id"
    }

    data object Player : Screen("player/{title}/{url}") {
        fun route(title: String, url: String): String {
            // Uri.encode escapes slashes, so a URL keeps to a single path segment instead of
            // splitting across the pattern.
            val enc = { s: String -> Uri.encode(s) }
            return "player/${enc(title)}/${enc(url)}"
        }
    }

    data object WebView : Screen("webview/{url}") {
        fun route(url: String): String = "webview/${Uri.encode(url)}"
    }

    data object DownloadGate : Screen("download-gate/{type}/{id}/{title}/{quality}/{url}") {
        fun route(type: String, id: String, title: String, quality: String, url: String): String {
            val enc = { s: String -> Uri.encode(s) }
            return "download-gate/${enc(type)}/${enc(id)}/${enc(title)}/${enc(quality)}/${enc(url)}"
        }
    }

    data object PasswordReset : Screen("password-reset")
}
