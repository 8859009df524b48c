package com.eldalix.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
// PLACEHOLDER: replaced by the issue that asks for this screen.
class FszFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        fun ensureNotificationChannel(context: Context) {}
    }
}
