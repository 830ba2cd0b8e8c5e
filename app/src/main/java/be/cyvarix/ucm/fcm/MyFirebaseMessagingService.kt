/*
 * Turns Firebase Cloud Messaging events into backend registration and system notifications. A
 * refreshed token is stored in SharedPrefs and sent until a send succeeds. Each incoming message
 * goes to createNotification, which shows the two front types at once. For other types it first
 * fetches the referenced content and stores the parsed object in
 * PushesContentNavigator.parsedObject. showNotification puts the content type and id into an
 * intent for MainActivity, so tapping the notification passes them on.
 */
package be.cyvarix.ucm.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import be.cyvarix.ucm.R
import be.cyvarix.ucm.SharedPrefs
import be.cyvarix.ucm.extensions.get
import be.cyvarix.ucm.extensions.toClass
import be.cyvarix.ucm.features.main.MainActivity
import be.cyvarix.ucm.helpers.PushesContentNavigator
import be.cyvarix.ucm.network.ApiRetriever
import be.cyvarix.ucm.network.JsonParser
import be.cyvarix.ucm.network.ResponseCallback
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * A changed token resets the sent flag, and registration runs whenever the flag is false, so
     * an unchanged token whose earlier send failed is sent again on the next call.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (SharedPrefs.pushToken != token) {
            SharedPrefs.pushToken = token
            SharedPrefs.pushTokenSent = false
        }
        if (!SharedPrefs.pushTokenSent)
            FCMUtils.registerForPush(token)
    }

    /**
     * Called when a message is received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        val contentType = remoteMessage.data?.get(EXTRA_CONTENT_TYPE)
        val contentId = remoteMessage.data?.get(EXTRA_CONTENT_ID)

        createNotification(baseContext, title, body, contentType, contentId)
    }

    companion object {
        const val EXTRA_CONTENT_TYPE = "content_type"
        const val EXTRA_CONTENT_ID = "content_id"

        /**
         * Create and show a simple notification containing the received FCM message.
         */
        @JvmStatic
        fun createNotification(context: Context, title: String?, body: String?, contentType: String?, contentId: String?) {
            // Types in this array are shown without any fetch and without a content id.
            val frontType = arrayOf("consent_types", "opt_ins")

            if (body == null || body.isNotEmpty() || title == null || title.isNotEmpty() || contentType == null || contentType.isNotEmpty()) {
                when {
                    // A null contentType is not in the array and is also rejected by the next
                    // branch, so nothing is shown for it.
                    contentType in frontType -> {
                        val type = contentType!!
                        showNotification(context, title, body ?: "", type, null)
                    }
                    contentType != null -> {
                        // A null result from toClass skips the notification entirely.
                        val type = contentType.toClass()
                        if (type != null && contentType != null) {
                            // Builds the request path; for example, contentType "news" with
                            // contentId "12" gives "news/12", and with no id only "news" is
                            // requested.
                            var path = contentType
                            if (contentId != null)
                                path += "/$contentId"
                            // The notification is shown only from this success callback, after
                            // parsedObject has been set, so the object is in place before the user
                            // can tap.
                            ApiRetriever.client.get(path, ResponseCallback({ response ->
                                PushesContentNavigator.parsedObject = JsonParser.objectFromJson(response, type)
                                // Posts to the main looper so the notification is built on the
                                // main thread whichever thread runs the callback.
                                Handler(Looper.getMainLooper()).post {
                                    showNotification(context, title, body ?: "", contentType, contentId)
                                }
                            }))
                        }
                    }
                }
            }
        }

        private fun showNotification(context: Context, title: String?, body: String, contentType: String?, contentId: String?) {
            // The time cut to 32 bits is both the PendingIntent request code and the notification
            // id, so a new notification does not replace the previous one.
            val requestID = System.currentTimeMillis().toInt() //unique requestID to differentiate between various notification with same NotificationID
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_CONTENT_ID, contentId)
            intent.putExtra(EXTRA_CONTENT_TYPE, contentType)

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code so
            // the new extras are used.
            val pendingIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationManager = NotificationManagerCompat.from(context)

            // Returns before any channel is created when notifications are disabled for the app.
            if (!notificationManager.areNotificationsEnabled()) {
                return
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val notificationBuilder = NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title ?: context.getString(R.string.app_name))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                val notification = notificationBuilder.build()

                notificationManager.notify(requestID, notification)
            } else {
                // The single "global" channel is recreated on every call; creating a channel whose
                // id already exists keeps the settings the user changed.
                val channelId = "global"
                val channelName: CharSequence = context.getString(R.string.app_name)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(channelId, channelName, importance)

                mChannel.setShowBadge(true)
                notificationManager.createNotificationChannel(mChannel)

                val notificationBuilder = Notification.Builder(context, channelId)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title ?: context.getString(R.string.app_name))
                        .setStyle(Notification.BigTextStyle().bigText(body))
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)

                val notification = notificationBuilder.build()
                notificationManager.notify(requestID, notification)
            }
        }
    }
}
