/*
 * Answers a Flutter status query with one map that combines the backend's running tunnel names,
 * the system VPN check, the plugin stage and the extras stored by StatusReporter.
 */
package app.vpn

import android.util.Log
import app.vpn.util.StatusReporter
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun queryStatusCoroutine(plugin: WireguardFlutterPlugin, result: MethodChannel.Result) {
    try {
        val backend = plugin.backendReady.await()
        val names = backend.runningTunnelNames
        val active = WireguardFlutterPlugin.hasActiveVpn(plugin)
        // For example, an empty names list with active true still reports the tunnel as running.
        val tunnelRunning = names.isNotEmpty() || active
        Log.i(
            plugin.logTag,
            "queryStatus: tunnel_running=$tunnelRunning backend_names=$names system_vpn_active=$active reason=query_status_bridge",
        )
        val bridge = HashMap<String, Any>().apply {
            put("tunnel_running", tunnelRunning)
            put("backend_tunnel_running", names.isNotEmpty())
            put("system_vpn_active", active)
            put("plugin_stage", WireguardFlutterPlugin.currentStage)
            // Added last, so an extra with the same key as an earlier entry replaces it.
            putAll(StatusReporter.readStatusExtras(plugin.context))
        }
        plugin.mainScope.launch(Dispatchers.Main) { result.success(bridge) }
    } catch (ex: Exception) {
        Log.e(plugin.logTag, "queryStatus failed", ex)
        plugin.mainScope.launch(Dispatchers.Main) { result.error("QUERY_STATUS_ERROR", ex.message, null) }
    }
}
