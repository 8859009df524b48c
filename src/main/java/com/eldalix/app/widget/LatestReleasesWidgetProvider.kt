/*
 * Renders the home-screen widget from the JSON that Home last cached in shared preferences.
 * onUpdate fills widgets as they are placed, and updateAllWidgets refreshes every widget of this
 * provider that already exists. Both paths go through buildViews, which reads the cache, pulls
 * each movie's title, lists the titles one per line and makes a tap open MainActivity.
 */
package com.eldalix.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.eldalix.app.MainActivity
import com.eldalix.app.PREFS_NAME
import com.eldalix.app.R
import org.json.JSONObject

/**
 * Lists the latest movie titles that Home cached; it never fetches on its own, so the titles are
 * as fresh as the last Home load.
 */
class LatestReleasesWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context))
    }

    companion object {
        fun updateAllWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, LatestReleasesWidgetProvider::class.java))
            // Skips the update call when no widget of this provider has been placed.
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, buildViews(context))
        }

        private fun buildViews(context: Context): RemoteViews {
            // "home_cache" is written by HomeViewModel as {"movies":[{"title":...}, ...]}.
            val cache = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("home_cache", null)
            // A missing or malformed cache, or one without a movies array, falls back to an empty
            // list, so the widget shows no titles instead of failing; a movie without a title
            // gives an empty line.
            val titles = runCatching {
                val movies = JSONObject(cache ?: "{}").optJSONArray("movies")
                List(movies?.length() ?: 0) { i -> movies!!.getJSONObject(i).optString("title") }
            }.getOrDefault(emptyList())
            // Request code 0 and an intent without extras are used for every build, so each build
            // asks for the same PendingIntent; FLAG_IMMUTABLE is combined with
            // FLAG_UPDATE_CURRENT.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return RemoteViews(context.packageName, R.layout.widget_latest_releases).apply {
                // An empty title list leaves the text view empty.
                setTextViewText(R.id.widget_titles, titles.joinToString("\n"))
                setOnClickPendingIntent(R.id.widget_titles, open)
            }
        }
    }
}
