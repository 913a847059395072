package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.util.Log;

/**
 * Emits setup_tunnel only with an attached activity; otherwise it sets awaitingActivity and emits
 * nothing.
 */
public final class DeferSetupTunnel extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin this$0;

    public DeferSetupTunnel(WireguardFlutterPlugin wireguardFlutterPlugin, Continuation continuation) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DeferSetupTunnel) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DeferSetupTunnel(this.this$0, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        WireguardFlutterPlugin wireguardFlutterPlugin = this.this$0;
        if (wireguardFlutterPlugin.activity != null) {
            wireguardFlutterPlugin.emitStatus("setup_tunnel");
        } else {
            wireguardFlutterPlugin.awaitingActivity = true;
            Log.w(wireguardFlutterPlugin.logTag, "setupTunnel: defer VPN permission until activity attached");
        }
        return Unit.INSTANCE;
    }
}
