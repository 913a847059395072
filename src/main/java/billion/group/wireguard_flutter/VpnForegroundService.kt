/*
 * Runs the foreground service that shows the VPN status notification, driven by the START,
 * CONNECTING and STOP actions sent to onStartCommand. buildNotification creates that notification
 * with an open-app tap target and a 断开 action, which broadcasts DISCONNECT to
 * VpnDisconnectReceiver. showForeground posts the notification as the foreground one. A null
 * intent launches RestoreForegroundAction on scope instead of handling an action. onCreate
 * registers the notification channel on Android O and later.
 */
package billion.group.wireguard_flutter

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import app.vpn.RestoreForegroundAction
import io.flutter.plugin.platform.ForegroundCompat
import io.flutter.view.VpnNotificationChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VpnForegroundService : Service() {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    private val job = SupervisorJob()
    /**
     * With a SupervisorJob, one failed launch does not cancel the others. Cancelling the job in
     * onDestroy also stops any restore that is still running.
     */
    private val scope = CoroutineScope(job + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            VpnNotificationChannel.ensure()
            val ch = VpnNotificationChannel.create()
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
        Log.i("SpeedCN", "onCreate reason=service_lifecycle")
    }

    /**
     * Only the job behind scope is cancelled here. The log states that the VPN is not
     * disconnected.
     */
    override fun onDestroy() {
        Log.i(
            "SpeedCN",
            "onDestroy pid=${Process.myPid()} pkg=$packageName reason=service_destroy_no_auto_disconnect"
        )
        job.cancel(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This only logs. Removing the task neither stops the service nor disconnects.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(
            "SpeedCN",
            "onTaskRemoved pid=${Process.myPid()} pkg=$packageName intent=$rootIntent " +
                "reason=task_removed_no_disconnect_fg_control_only"
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == null) {
            Log.i("SpeedCN", "onStartCommand: null intent reason=fallback_restore_foreground_notification")
            val restore = RestoreForegroundAction(this, null)
            scope.launch { restore.invoke(this@launch, null) }
            // START_STICKY asks the system to recreate the service after it is killed. Such a
            // recreate can deliver a null intent, which is handled by the branch above.
            return START_STICKY
        }
        // An unknown action matches no branch and still returns START_STICKY, leaving the service
        // as it was.
        when (action) {
            "billion.group.wireguard_flutter.fg.STOP" -> {
                Log.i("SpeedCN", "ACTION_STOP: stopForeground + stopSelf reason=user_or_disconnect_helper")
                // STOP_FOREGROUND_REMOVE takes the notification away as the service leaves the
                // foreground, and stopSelf then ends the service.
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            "billion.group.wireguard_flutter.fg.START" -> {
                val sp = getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE)
                val name = sp.getString("node_name", null)
                // With node_name "A1" the title is "已连接：A1". A blank or missing name falls back to
                // node_id, and if that is missing too, to "VPN".
                val connectedTitle = if (!name.isNullOrBlank()) "已连接：$name" else "已连接：${sp.getString("node_id", null) ?: "VPN"}"
                val n = buildNotification(connectedTitle, "点击返回应用；可用「断开」结束 VPN", showIndeterminateProgress = false)
                showForeground(n)
                Log.i("SpeedCN", "startForeground ok (connected) reason=primary_service_connected_notification")
            }
            "billion.group.wireguard_flutter.fg.CONNECTING" -> {
                val n = buildNotification("正在连接…", "请稍候", showIndeterminateProgress = true)
                showForeground(n)
                Log.i("SpeedCN", "startForeground ok (connecting) reason=primary_service_connecting_notification")
            }
        }
        return START_STICKY
    }

    fun buildNotification(title: String, text: String, showIndeterminateProgress: Boolean): Notification {
        val pm = packageManager
        val launch = pm.getLaunchIntentForPackage(packageName)
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Without a launch intent this is null, and the notification has no tap target.
        val contentIntent = launch?.let { PendingIntent.getActivity(this, 0, it, piFlags) }
        val discIntent = Intent(this, VpnDisconnectReceiver::class.java).apply {
            action = "billion.group.wireguard_flutter.DISCONNECT"
        }
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val discPending = PendingIntent.getBroadcast(this, 1, discIntent, piFlags)
        // An icon value of 0 means the app declares no icon, so a system drawable is used.
        val smallIcon = if (applicationInfo.icon != 0) applicationInfo.icon else android.R.drawable.stat_sys_download

        val builder = NotificationCompat.Builder(this, "vpn_control_v1")
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .addAction(NotificationCompat.Action(0, "断开", discPending))
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)

        val n = builder.build()
        // The connecting notification has the ongoing flag cleared so it can be dismissed. The
        // connected notification is marked ongoing.
        if (showIndeterminateProgress) {
            n.flags = n.flags and Notification.FLAG_ONGOING_EVENT.inv()
        } else {
            n.flags = n.flags or Notification.FLAG_ONGOING_EVENT
        }
        return n
    }

    fun showForeground(n: Notification) {
        // On Android 14 and later the foreground start goes through ForegroundCompat.start. Older
        // versions call startForeground with the fixed id 71042, so repeated START and CONNECTING
        // calls replace the same notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.start(this, n)
        } else {
            startForeground(71042, n)
        }
    }
}
