/*
 * Starts the Start.io SDK with the app id in APP_ID, with return ads turned off; init needs a
 * Context.
 */
package com.eldalix.app.ads

import android.content.Context
import com.startapp.sdk.adsbase.StartAppSDK

/**
 * Start.io (StartApp): inicialización del SDK.
 */
object StartIoAds {
    const val APP_ID = "YOUR_STARTIO_APP_ID"

    fun init(context: Context) {
        StartAppSDK.initParams(context, APP_ID)
            .setReturnAdsEnabled(false)
            .init()
    }
}
