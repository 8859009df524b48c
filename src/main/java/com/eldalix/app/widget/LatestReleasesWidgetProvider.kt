package com.eldalix.app.widget

import android.appwidget.AppWidgetProvider
import android.content.Context
// PLACEHOLDER: replaced by the issue that asks for this screen.
class LatestReleasesWidgetProvider : AppWidgetProvider() {
    companion object {
        fun updateAllWidgets(context: Context) {}
    }
}
