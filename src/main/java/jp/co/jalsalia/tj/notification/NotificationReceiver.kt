/*
 * Receives the broadcast that CustomFirebaseMessage registers as its delete intent, which fires
 * when the user dismisses the notification.
 */
package jp.co.jalsalia.tj.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver : BroadcastReceiver() {
    companion object {
        /**
         * The action string that the sender sets on the dismiss intent.
         */
        const val DeleteNotification = "jp.co.jalsalia.tj.notification.DeleteNotification"
    }
    override fun onReceive(context: Context?, intent: Intent) {

    }
}
