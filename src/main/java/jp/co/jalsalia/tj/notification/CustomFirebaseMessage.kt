/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity. onMessageReceived passes the message to makeNotification, which copies the
 * notification's title and body and the "type" and "url" data entries into a NoticeModel.
 * sendNotification then builds a tap intent that carries url and type as extras, plus a dismiss
 * broadcast aimed at NotificationReceiver. On Oreo and later it creates the channel, then posts
 * the notification. Every notification uses one notification id, so a new message replaces the one
 * already shown.
 */
package jp.co.jalsalia.tj.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.jalsalia.tj.MainActivity
import jp.co.jalsalia.tj.R

class CustomFirebaseMessage : FirebaseMessagingService() {

    companion object {

        // Payload key
        const val KEY_URL = "url"
        const val KEY_TYPE = "type"

        const val REQUEST_NOTICE = 10000
        /**
         * Fixed id passed to notify, so each new notification takes the place of the previous one
         * in the shade.
         */
        const val NOTIFY_ID = 1
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val noticeModel = makeNotification(message)
        noticeModel?.let {
            sendNotification(it)
        }
    }

    private fun sendNotification(model: NoticeModel?) {
        // Inside apply, title and message below resolve to the model's properties.
        model?.apply {
            val intent = Intent(this@CustomFirebaseMessage, MainActivity::class.java)
                .putExtra(KEY_URL, model.url)
                .putExtra(KEY_TYPE, model.type)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // Every notification uses this one request code; FLAG_ONE_SHOT lets the pending intent
            // be sent only once, and FLAG_UPDATE_CURRENT gives a replacing notification its own extras.
            val pendingIntent = PendingIntent.getActivity(
                this@CustomFirebaseMessage,
                REQUEST_NOTICE,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )

            //notification when delete
            val intentReceiver = Intent(this@CustomFirebaseMessage, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.DeleteNotification
            }
            // Request code 0 and no flags, so every notification shares this one dismiss
            // broadcast.
            val deleteIntent = PendingIntent.getBroadcast(this@CustomFirebaseMessage, 0, intentReceiver, 0)

            // The same id names the channel created below, so the posted notification lands in
            // that channel on Oreo and later.
            val channelId = getString(R.string.notification_channel_id)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this@CustomFirebaseMessage, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
                // Runs on every notification; creating a channel whose id already exists keeps
                // that channel's settings rather than adding a second one.
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
        }
    }

    /**
     * Returns null only if an exception is thrown, and onMessageReceived then posts nothing.
     */
    private fun makeNotification(remoteMessage: RemoteMessage): NoticeModel? {
        try {
            val noticeModel = NoticeModel()
            // Missing fields keep the NoticeModel defaults; for example, a data-only message gives
            // an empty title and text and type "0".
            remoteMessage.notification?.let {
               it.title?.let { titleRaw ->
                   noticeModel.title = titleRaw
               }
               it.body?.let { bodyRaw ->
                   noticeModel.message = bodyRaw
               }
            }
            // Only string entries of the data payload are read, under the same keys that
            // sendNotification puts into the activity intent.
            remoteMessage.data[KEY_TYPE]?.let { noticeModel.type = it }
            remoteMessage.data[KEY_URL]?.let { noticeModel.url = it }
            return noticeModel
        } catch (e: Exception) {
            return null
        }
    }
}
