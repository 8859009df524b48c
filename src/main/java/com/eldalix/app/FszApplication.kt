/*
 * Creates the push notification channel in Application.onCreate, right after the superclass call.
 */
package com.eldalix.app

import android.app.Application
import com.eldalix.app.push.FszFirebaseMessagingService

class FszApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channel de push.
        FszFirebaseMessagingService.ensureNotificationChannel(this)
    }
}
