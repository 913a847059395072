package app.vpn;

import com.wireguard.android.backend.Tunnel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import android.content.Context;
import android.util.Log;

import app.vpn.util.VpnUtils;

/**
 * Maps a tunnel state to the recorded VPN state string, with a reason naming which branch produced
 * it.
 */
public final class TunnelStateChange extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin this$0;
    public final Tunnel.State $state;

    public TunnelStateChange(WireguardFlutterPlugin wireguardFlutterPlugin, Tunnel.State tunnelState, Continuation continuation) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
        this.$state = tunnelState;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((TunnelStateChange) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TunnelStateChange(this.this$0, this.$state, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        WireguardFlutterPlugin wireguardFlutterPlugin = this.this$0;
        String logTag = wireguardFlutterPlugin.logTag;
        Tunnel.State tunnelState = this.$state;
        Log.i(logTag, "onStateChange - " + tunnelState + " reason=tunnel_state_change");
        Context context = wireguardFlutterPlugin.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            context = null;
        }
        Context applicationContext = context.getApplicationContext();
        // Ordinal 0 is down, 2 is up; anything else is a transition
        int ordinal = tunnelState.ordinal();
        if (ordinal != 0) {
            if (ordinal == 2) {
                Intrinsics.checkNotNull(applicationContext);
                VpnUtils.updateVpnState(applicationContext, "connected", "tunnel_callback_state_up");
            } else {
                Intrinsics.checkNotNull(applicationContext);
                VpnUtils.updateVpnState(applicationContext, "handshaking", "tunnel_callback_state_transient");
            }
        } else {
            Intrinsics.checkNotNull(applicationContext);
            VpnUtils.updateVpnState(applicationContext, "idle", "tunnel_callback_state_down");
        }
        return Unit.INSTANCE;
    }
}
