package io.flutter.plugin.platform

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** From API 34 a foreground service names its type; a VPN's is system exempted. The caller checks the version. */
object ForegroundCompat {
    fun start(service: Service, notification: Notification) {
        service.startForeground(71042, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    }
}
