/*
 * Brings the WireGuard tunnel up when Flutter asks to connect. It checks VPN consent, starts the
 * foreground service, parses the wg-quick text into plugin.config, waits for the shared backend
 * and then sets the reused tunnel UP with that config. Before each step it publishes a state
 * through VpnUtils.updateVpnState. Flutter gets success on the main thread, or a reply through
 * postStage on failure.
 */
package app.vpn

import android.util.Log
import app.vpn.util.StatusReporter
import app.vpn.util.VpnUtils
import app.vpn.WireguardFlutterPlugin.Companion.startForegroundService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun connectCoroutine(
    plugin: WireguardFlutterPlugin,
    wgQuickString: String,
    nodeId: String?,
    nodeName: String?,
    endpoint: String?,
    wgPort: Int?,
    serverPublicKey: String?,
    clientAddress: String?,
    dns: String?,
    allowedIps: String?,
    result: MethodChannel.Result,
) {
    val context = plugin.context.applicationContext
    try {
        // Without consent, the state switches to requesting_permission and consent is requested
        // again. The throw below then ends the attempt before the service or the tunnel is
        // touched.
        if (!plugin.havePermission) {
            VpnUtils.updateVpnState(context, "requesting_permission", "primary_requesting_vpn_permission")
            plugin.refreshVpnConsent()
            throw Exception("Permissions are not given")
        }

        Log.i(plugin.logTag, "connect: begin tunnel=${plugin.tunnelName} reason=primary_connect_start")
        VpnUtils.updateVpnState(context, "starting_service", "primary_starting_fg_service")
        plugin.startForegroundService(context)

        VpnUtils.updateVpnState(context, "building_config", "primary_building_config")
        // Malformed wg-quick text throws here and lands in the generic branch, before the tunnel
        // changes.
        plugin.config = Config.parse(wgQuickString.byteInputStream())

        VpnUtils.updateVpnState(context, "starting_vpn", "primary_starting_vpn_tunnel")
        // Suspends until initBackendCoroutine completes backendReady. If that completed
        // exceptionally, await rethrows the error.
        val backend = plugin.backendReady.await()
        // The tunnel object is created once and reused for later state changes
        val tunnelName = plugin.tunnelName
        if (plugin.tunnel == null) {
            plugin.tunnel = WireGuardTunnel(tunnelName) { state -> plugin.onTunnelStateChange(state) }
        }
        val tunnel = plugin.tunnel as WireGuardTunnel
        backend.setState(Tunnel.State.UP, tunnel, plugin.config)
        Log.i(plugin.logTag, "Connect - tunnel UP success reason=primary_tunnel_up")

        StatusReporter.saveConnectionInfo(
            context, wgQuickString, plugin.tunnelName, nodeId, nodeName, endpoint,
            wgPort, serverPublicKey, clientAddress, dns, allowedIps,
        )

        VpnUtils.updateVpnState(context, "connected", "primary_connected")
        VpnUtils.startVpnService(context)
        // Flutter requires MethodChannel.Result to be answered on the platform main thread, hence
        // the launch on Dispatchers.Main.
        plugin.mainScope.launch(Dispatchers.Main) { result.success(null) }
    } catch (e: BackendException) {
        val reason = e.reason
        Log.e(plugin.logTag, "Connect - BackendException - ERROR - $reason", e)
        VpnUtils.reportVpnError(context, "primary_connect_backend_exception", "backend", reason.name)
        WireguardFlutterPlugin.postStage(plugin, result, reason.name)
    } catch (e: Throwable) {
        val message = e.message ?: "unknown"
        // Matches the message thrown by the permission check above, so pending consent is logged
        // as informational and not reported as a VPN error.
        if ("Permissions are not given" in message) {
            Log.i(plugin.logTag, "VPN permission pending reason=primary_permission_pending")
            VpnUtils.updateVpnState(context, "requesting_permission", "primary_permission_not_ready")
        } else {
            Log.e(plugin.logTag, "Connect - Can't connect to tunnel: $e reason=primary_connect_throwable", e)
            VpnUtils.reportVpnError(context, "primary_connect_throwable", "tunnel", message)
        }
        WireguardFlutterPlugin.postStage(plugin, result, message)
    }
}
