package app.vpn;

import android.util.Log;

/**
 * Emits setup_tunnel only with an attached activity; otherwise it sets awaitingActivity and emits
 * nothing.
 */
public final class DeferSetupTunnel extends G1.h_2 implements M1.c_2 {
    public final WireguardFlutterPlugin this$0;

    public DeferSetupTunnel(WireguardFlutterPlugin wireguardFlutterPlugin, E1.d_2 continuation) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((DeferSetupTunnel) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new DeferSetupTunnel(this.this$0, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        WireguardFlutterPlugin wireguardFlutterPlugin = this.this$0;
        if (wireguardFlutterPlugin.activity != null) {
            wireguardFlutterPlugin.emitStatus("setup_tunnel");
        } else {
            wireguardFlutterPlugin.awaitingActivity = true;
            Log.w(wireguardFlutterPlugin.logTag, "setupTunnel: defer VPN permission until activity attached");
        }
        return B1.m_2.a;
    }
}
