/*
 * Handles the notification's disconnect broadcast and ignores a null intent or any other action.
 * On Android O and later it calls goAsync to keep the broadcast alive and runs
 * DisconnectReceiverAction on an IO coroutine, passing it the pending result. On older versions it
 * starts a plain thread running DisconnectRunnable.
 */
package billion.group.wireguard_flutter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.vpn.DisconnectReceiverAction
import tasks.DisconnectRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VpnDisconnectReceiver : BroadcastReceiver() {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != "billion.group.wireguard_flutter.DISCONNECT") return
        Log.i("SpeedCN", "onReceive: notification disconnect")
        val app = context.applicationContext
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                DisconnectReceiverAction(app, pending, null).invoke(this@launch, null)
            }
        } else {
            Thread(DisconnectRunnable(app)).start()
        }
    }
}
