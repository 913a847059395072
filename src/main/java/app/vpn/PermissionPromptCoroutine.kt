/*
 * After a 600 ms pause, asks again for VPN consent unless it was granted meanwhile.
 */
package app.vpn

import android.util.Log
import kotlinx.coroutines.delay

suspend fun permissionPromptCoroutine(plugin: WireguardFlutterPlugin, reason: String) {
    delay(600)
    if (plugin.havePermission) {
        Log.i(plugin.logTag, "skip VPN prompt already granted reason=$reason")
        return
    }
    plugin.refreshVpnConsent()
}
