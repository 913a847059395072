package app.vpn;

import android.content.Context;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;

import java.util.Collection;

import tunnel.TunnelController;
import app.vpn.util.VpnUtils;

/**
 * After a network change, records connected or idle depending on whether the backend still runs
 * any tunnel.
 */
public final class NetworkRecoveryWindow extends G1.h_2 implements M1.c_2 {
    public final TunnelController $controller;

    public NetworkRecoveryWindow(TunnelController controller, E1.d_2 continuation) {
        super(2, continuation);
        this.$controller = controller;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((NetworkRecoveryWindow) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new NetworkRecoveryWindow(this.$controller, continuation);
    }

    @Override
    public final Object o(Object result) {
        Context context = (Context) this.$controller.context;
        a.a_2.O(result);
        try {
            // Re-sync the reported state with the tunnels the backend is actually running
            Collection<String> runningTunnelNames = new GoBackend(context.getApplicationContext()).getRunningTunnelNames();
            N1.i_2.d(runningTunnelNames, "getRunningTunnelNames(...)");
            // Any running name counts, even one not started by this controller; only an empty
            // collection records idle.
            if (true ^ runningTunnelNames.isEmpty()) {
                android.util.Log.i("VpnClient", "post-network window: still connected reason=fallback_resync_state_from_service");
                Context applicationContext = context.getApplicationContext();
                N1.i_2.d(applicationContext, "getApplicationContext(...)");
                VpnUtils.updateVpnState(applicationContext, "connected", "fallback_resync_state_from_service");
            } else {
                android.util.Log.w("VpnClient", "post-network window: tunnel gone reason=fallback_network_recovery_tunnel_lost");
                Context applicationContext2 = context.getApplicationContext();
                N1.i_2.d(applicationContext2, "getApplicationContext(...)");
                VpnUtils.updateVpnState(applicationContext2, "idle", "fallback_network_recovery_tunnel_lost");
            }
        } catch (Exception e) {
            android.util.Log.e("VpnClient", "windowEnd failed", e);
        }
        return B1.m_2.a;
    }
}
