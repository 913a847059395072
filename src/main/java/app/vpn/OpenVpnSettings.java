package app.vpn;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the system VPN settings screen and replies with null, or replies no_activity when no
 * activity is attached.
 */
public final class OpenVpnSettings extends G1.h_2 implements M1.c_2 {
    public final WireguardFlutterPlugin this$0;
    public final p1.l_2 $result;

    public OpenVpnSettings(E1.d_2 continuation, WireguardFlutterPlugin wireguardFlutterPlugin, p1.l_2 methodChannelResult) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
        this.$result = methodChannelResult;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((OpenVpnSettings) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new OpenVpnSettings(continuation, this.this$0, this.$result);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        Activity activity = this.this$0.activity;
        B1.m_2 unit = B1.m_2.a;
        p1.l_2 methodChannelResult = this.$result;
        if (activity == null) {
            methodChannelResult.a("no_activity", "Activity not ready", null);
        } else {
            activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
            // Sent only after startActivity returns; if that throws, no reply is sent.
            methodChannelResult.d(null);
        }
        return unit;
    }
}
