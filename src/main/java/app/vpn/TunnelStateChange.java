package app.vpn;

import android.content.Context;
import android.util.Log;

import app.vpn.util.VpnUtils;

/**
 * Maps a tunnel state to the recorded VPN state string, with a reason naming which branch produced
 * it.
 */
public final class TunnelStateChange extends G1.h_2 implements M1.c_2 {
    public final WireguardFlutterPlugin this$0;
    public final X0.d_2 $state;

    public TunnelStateChange(WireguardFlutterPlugin wireguardFlutterPlugin, X0.d_2 tunnelState, E1.d_2 continuation) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
        this.$state = tunnelState;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((TunnelStateChange) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new TunnelStateChange(this.this$0, this.$state, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        WireguardFlutterPlugin wireguardFlutterPlugin = this.this$0;
        String logTag = wireguardFlutterPlugin.logTag;
        X0.d_2 tunnelState = this.$state;
        Log.i(logTag, "onStateChange - " + tunnelState + " reason=tunnel_state_change");
        Context context = wireguardFlutterPlugin.context;
        if (context == null) {
            N1.i_2.j("context");
            context = null;
        }
        Context applicationContext = context.getApplicationContext();
        // Ordinal 0 is down, 2 is up; anything else is a transition
        int ordinal = tunnelState.ordinal();
        if (ordinal != 0) {
            if (ordinal == 2) {
                N1.i_2.b(applicationContext);
                VpnUtils.updateVpnState(applicationContext, "connected", "tunnel_callback_state_up");
            } else {
                N1.i_2.b(applicationContext);
                VpnUtils.updateVpnState(applicationContext, "handshaking", "tunnel_callback_state_transient");
            }
        } else {
            N1.i_2.b(applicationContext);
            VpnUtils.updateVpnState(applicationContext, "idle", "tunnel_callback_state_down");
        }
        return B1.m_2.a;
    }
}
