package tasks

import android.content.Context
import app.vpn.VpnDisconnectHelper
import app.vpn.WireguardFlutterPlugin

/** Hands the stage to the plugin's event sink when Flutter listens; posted to the main looper. */
class StatusRunnable(private val stage: String) : Runnable {
    override fun run() {
        WireguardFlutterPlugin.eventSink?.success(stage)
    }
}

/** The notification disconnect on a plain thread, where goAsync is not used. */
class DisconnectRunnable(private val context: Context) : Runnable {
    override fun run() {
        VpnDisconnectHelper.disconnectFromNotification(context)
    }
}
