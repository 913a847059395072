package app.vpn.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import billion.group.wireguard_flutter.VpnForegroundService

/**
 * Records the unified VPN state and the last error in vpn_session_v1, and sends the foreground service its
 * actions.
 */
object VpnUtils {
    @JvmStatic
    fun updateVpnState(context: Context, state: String, reason: String) {
        Log.i("SpeedCN", "vpn state=$state reason=$reason")
        context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
            .putString("unified_state", state)
            .putString("unified_reason", reason)
            .apply()
    }

    /** Stores the error's code and message, then records the error state with its reason. */
    @JvmStatic
    fun reportVpnError(context: Context, reason: String, code: String, message: String?) {
        context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
            .putString("last_error_code", code)
            .putString("last_error_message", message)
            .apply()
        updateVpnState(context, "error", reason)
    }

    /** The connected notification; the service is already in the foreground from its CONNECTING start. */
    @JvmStatic
    fun startVpnService(context: Context) {
        val intent = Intent(context, VpnForegroundService::class.java).setAction("billion.group.wireguard_flutter.fg.START")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    @JvmStatic
    fun stopVpnService(context: Context) {
        context.startService(Intent(context, VpnForegroundService::class.java).setAction("billion.group.wireguard_flutter.fg.STOP"))
    }
}
