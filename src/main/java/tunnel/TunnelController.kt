package tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import app.vpn.LaunchRunnable
import kotlinx.coroutines.CoroutineScope

/**
 * Network recovery. A default-network callback sets the flag on each change (LaunchRunnable 1 when a network
 * comes, 0 when it goes) and restarts a short window, after which NetworkRecoveryWindow re-syncs the recorded
 * state with the running tunnels.
 */
class TunnelController(@JvmField val context: Context, @JvmField val mainScope: CoroutineScope) {
    /** True while a default network is available. */
    @Volatile
    var enabled = false

    private val handler = Handler(Looper.getMainLooper())
    private val window = LaunchRunnable(this, 2)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = changed(1)

        override fun onLost(network: Network) = changed(0)
    }

    private fun changed(index: Int) {
        handler.post(LaunchRunnable(this, index))
        handler.removeCallbacks(window)
        handler.postDelayed(window, WINDOW_MS)
    }

    fun register() {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(callback)
    }

    fun unregister() {
        handler.removeCallbacks(window)
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
    }

    companion object {
        const val WINDOW_MS = 3_000L

        @JvmStatic
        fun setEnabled(controller: TunnelController, flag: Boolean) {
            controller.enabled = flag
        }
    }
}
