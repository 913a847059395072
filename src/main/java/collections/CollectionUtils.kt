package collections

import android.util.Log
import com.wireguard.android.backend.Tunnel

object CollectionUtils {
    /**
     * A set bit of mask takes that argument's default instead: 1 separator ", ", 2 prefix "", 4 postfix "",
     * 32 no transform.
     */
    @JvmStatic
    fun joinToString(
        items: Iterable<*>,
        separator: CharSequence?,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        mask: Int,
    ): String = items.joinToString(
        separator = if (mask and 1 != 0 || separator == null) ", " else separator,
        prefix = if (mask and 2 != 0 || prefix == null) "" else prefix,
        postfix = if (mask and 4 != 0 || postfix == null) "" else postfix,
        transform = if (mask and 32 != 0) null else transform,
    )
}

/** The state listener of a tunnel handle made for teardown: it logs each change. */
class ConnectTunnelBlock(kind: Int, private val name: String) : (Tunnel.State) -> Unit {
    override fun invoke(state: Tunnel.State) {
        Log.i("SpeedCN", "teardown tunnel=$name state=$state reason=teardown_state_change")
    }
}
