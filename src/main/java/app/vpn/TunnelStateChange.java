/*
 * Coroutine body that logs a WireGuard tunnel state change and records a matching VPN state
 * through VpnUtils.updateVpnState. DOWN becomes idle, UP becomes connected, and any other state
 * becomes handshaking, each with a reason string that names its branch. The update uses the
 * application context of the plugin's context.
 */
package app.vpn;

import com.wireguard.android.backend.Tunnel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.util.Log;

import app.vpn.util.VpnUtils;

public final class TunnelStateChange extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin plugin;
    /**
     * The state reported by the tunnel callback; it is carried unchanged into each copy.
     */
    public final Tunnel.State state;

    public TunnelStateChange(WireguardFlutterPlugin plugin, Tunnel.State state, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.state = state;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((TunnelStateChange) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TunnelStateChange(this.plugin, this.state, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The state is concatenated into the message, giving for example onStateChange - UP
        // reason=tunnel_state_change.
        Log.i(plugin.logTag, "onStateChange - " + state + " reason=tunnel_state_change");
        Context applicationContext = plugin.getContext().getApplicationContext();
        // Down records idle, up records connected; anything else is a transition
        if (state != Tunnel.State.DOWN) {
            // Inside this branch the state is not DOWN, so only UP counts as connected.
            if (state == Tunnel.State.UP) {
                VpnUtils.updateVpnState(applicationContext, "connected", "tunnel_callback_state_up");
            } else {
                // Any state other than UP and DOWN ends up here.
                VpnUtils.updateVpnState(applicationContext, "handshaking", "tunnel_callback_state_transient");
            }
        } else {
            VpnUtils.updateVpnState(applicationContext, "idle", "tunnel_callback_state_down");
        }
        return Unit.INSTANCE;
    }
}
