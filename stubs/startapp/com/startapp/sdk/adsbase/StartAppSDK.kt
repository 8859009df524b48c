// Stand-in for the Start.io (StartApp) ad SDK, which no registry serves: it only records the
// settings that the app passes and shows no ads.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    var appId: String? = null
        private set
    var returnAdsEnabled: Boolean = true
        private set

    /**
     * Ignores context, unlike the real SDK.
     */
    fun initParams(context: Context, appId: String): InitParams = InitParams(appId)

    class InitParams(private val appId: String) {
        private var returnAds = true

        fun setReturnAdsEnabled(enabled: Boolean): InitParams = apply { returnAds = enabled }

        fun init() {
            StartAppSDK.appId = appId
            returnAdsEnabled = returnAds
        }
    }
}
