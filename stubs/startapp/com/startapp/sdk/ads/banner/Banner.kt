// Stand-in for the Start.io banner view, which no registry serves: a plain strip that shows the
// word "Ad" where the real SDK would load a banner.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class Banner(context: Context) : TextView(context) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        minHeight = (50 * resources.displayMetrics.density).toInt()
    }
}
