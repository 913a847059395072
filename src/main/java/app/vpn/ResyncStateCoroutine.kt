/*
 * Resets the shared VPN state from what the backend actually runs: connected if it lists any
 * tunnel name, idle otherwise.
 */
package app.vpn

import app.vpn.util.VpnUtils
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun resyncStateCoroutine(plugin: WireguardFlutterPlugin, result: MethodChannel.Result) {
    try {
        val names = plugin.backendReady.await().runningTunnelNames
        val context = plugin.context.applicationContext
        if (names.isNotEmpty()) {
            VpnUtils.updateVpnState(context, "connected", "fallback_resync_state_from_service")
        } else {
            VpnUtils.updateVpnState(context, "idle", "fallback_resync_state_tunnel_down")
        }
        plugin.mainScope.launch(Dispatchers.Main) { result.success(null) }
    } catch (ex: Exception) {
        plugin.mainScope.launch(Dispatchers.Main) { result.error("RESYNC_STATE_ERROR", ex.message, null) }
    }
}
