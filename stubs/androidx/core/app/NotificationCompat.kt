// Stand-in for androidx.core's NotificationCompat (not served by the registries here): the builder calls the
// foreground service makes, done through android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val GROUP_ALERT_ALL = Notification.GROUP_ALERT_ALL

    class Action(val icon: Int, val title: CharSequence, val actionIntent: PendingIntent?)

    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder with a channel id needs API 26, so this stub fails on older
         * versions, unlike NotificationCompat, which supports them.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        @Suppress("DEPRECATION")
        fun addAction(action: Action) = apply { builder.addAction(action.icon, action.title, action.actionIntent) }
        fun setGroupAlertBehavior(behavior: Int) = apply { builder.setGroupAlertBehavior(behavior) }
        fun build(): Notification = builder.build()
    }
}
