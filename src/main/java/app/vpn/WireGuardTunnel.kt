package app.vpn

import com.wireguard.android.backend.Tunnel

/**
 * The tunnel handle given to the backend; every state change is handed to the listener, when there is one.
 */
class WireGuardTunnel(@JvmField val name: String, private val listener: ((Tunnel.State) -> Unit)?) : Tunnel {
    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        listener?.invoke(newState)
    }
}
