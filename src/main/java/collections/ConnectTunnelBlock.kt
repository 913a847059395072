package collections

import android.util.Log
import com.wireguard.android.backend.Tunnel

/** The state listener of a tunnel handle made for teardown: it logs each change. */
class ConnectTunnelBlock(private val name: String) : (Tunnel.State) -> Unit {
    override fun invoke(state: Tunnel.State) {
        Log.i("SpeedCN", "teardown tunnel=$name state=$state reason=teardown_state_change")
    }
}
