package app.vpn

import android.util.Log

internal suspend fun WireguardFlutterPlugin.permissionWatchdogJob() {
    kotlinx.coroutines.delay(12_000)
    // Clears inFlight if no consent result arrived within 12 seconds.
    if (inFlight) {
        Log.w(TAG, "VPN permission watchdog: inFlight timeout reset reason=permission_watchdog")
        inFlight = false
    }
}
