package app.vpn

import android.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal suspend fun WireguardFlutterPlugin.permissionWatchdogJob() {
    kotlinx.coroutines.delay(12_000)
    // Clears inFlight if no consent result arrived within 12 seconds.
    if (inFlight) {
        Log.w(logTag, "VPN permission watchdog: inFlight timeout reset reason=permission_watchdog")
        inFlight = false
    }
}

/** The watchdog as the coroutine block that the consent request launches in mainScope. */
class PermissionWatchdogJob(private val plugin: WireguardFlutterPlugin, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = plugin.permissionWatchdogJob()
}
