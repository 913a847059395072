/*
 * Coroutine body that, once a post-network window ends, asks the WireGuard GoBackend which tunnels
 * are running and records the VPN state to match. A non-empty set of running names records
 * connected, an empty set records idle, and each branch passes its own reason string to
 * VpnUtils.updateVpnState. An exception thrown inside the try block is logged and not rethrown, so
 * the body still returns Unit.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;

import java.util.Collection;

import tunnel.TunnelController;
import app.vpn.util.VpnUtils;

public final class NetworkRecoveryWindow extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelController controller;

    public NetworkRecoveryWindow(TunnelController controller, Continuation continuation) {
        super(2, continuation);
        this.controller = controller;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((NetworkRecoveryWindow) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new NetworkRecoveryWindow(this.controller, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The context comes from the captured controller, and its application context is used both
        // to build the backend and to write the state.
        Context context = this.controller.context;
        ResultKt.throwOnFailure(result);
        try {
            // Re-sync the reported state with the tunnels the backend is actually running
            Collection<String> runningTunnelNames = new GoBackend(context.getApplicationContext()).getRunningTunnelNames();
            // Only emptiness is checked: one running tunnel or several both count as connected,
            // whatever their names.
            if (!runningTunnelNames.isEmpty()) {
                Log.i("VpnClient", "post-network window: still connected reason=fallback_resync_state_from_service");
                VpnUtils.updateVpnState(context.getApplicationContext(), "connected", "fallback_resync_state_from_service");
            } else {
                Log.w("VpnClient", "post-network window: tunnel gone reason=fallback_network_recovery_tunnel_lost");
                VpnUtils.updateVpnState(context.getApplicationContext(), "idle", "fallback_network_recovery_tunnel_lost");
            }
        } catch (Exception e) {
            // If the backend query throws, no state is written at all, and the stack trace goes to
            // the log.
            Log.e("VpnClient", "windowEnd failed", e);
        }
        return Unit.INSTANCE;
    }
}
