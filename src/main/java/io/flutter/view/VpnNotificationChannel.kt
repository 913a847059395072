package io.flutter.view

import android.app.NotificationChannel
import android.app.NotificationManager

/** The vpn_control_v1 channel that the service's notifications are posted to; built once. */
object VpnNotificationChannel {
    private var channel: NotificationChannel? = null

    fun ensure() {
        if (channel == null) channel = NotificationChannel("vpn_control_v1", "VPN", NotificationManager.IMPORTANCE_LOW)
    }

    fun create(): NotificationChannel {
        ensure()
        return channel!!
    }
}
