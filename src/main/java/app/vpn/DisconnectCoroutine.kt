package app.vpn

import android.util.Log
import app.vpn.util.VpnUtils
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun disconnectCoroutine(
    plugin: WireguardFlutterPlugin,
    reason: String,
    force: Boolean,
    result: MethodChannel.Result,
) {
    try {
        val context = plugin.context.applicationContext
        VpnUtils.updateVpnState(context, "disconnecting", "disconnect_method_channel_$reason")
        // Waits for the backend from initBackendCoroutine.
        val backend = plugin.backendReady.await()
        val tunnelName = plugin.tunnelName
        // A disconnect before any connect makes the tunnel, with the same state listener as a
        // connect, so the helper always has one and a later connect can reuse it.
        if (plugin.tunnel == null) {
            plugin.tunnel = WireGuardTunnel(tunnelName) { state -> plugin.onTunnelStateChange(state) }
        }
        VpnDisconnectHelper.disconnect(
            context,
            reason,
            backend,
            plugin.tunnel as WireGuardTunnel,
            plugin.config,
            plugin.tunnelName,
            force,
        )
        plugin.mainScope.launch(Dispatchers.Main) { result.success(null) }
    } catch (e: Throwable) {
        Log.e(plugin.logTag, "disconnect wrapper: " + e.message, e)
        // A null message is sent as the text "null".
        WireguardFlutterPlugin.postStage(plugin, result, e.message.toString())
    }
}
