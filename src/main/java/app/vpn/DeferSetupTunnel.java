/*
 * Coroutine body that either starts tunnel setup or defers it, depending on whether the plugin has
 * an attached activity. It reads the plugin's activity field and, when that is null, sets the
 * shared awaitingActivity flag instead of emitting the setup_tunnel status.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.util.Log;

public final class DeferSetupTunnel extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin plugin;

    public DeferSetupTunnel(WireguardFlutterPlugin plugin, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DeferSetupTunnel) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DeferSetupTunnel(this.plugin, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // With an activity, setup goes ahead by emitting setup_tunnel; without one nothing is
        // emitted here, and only the flag and a warning record the deferral.
        if (plugin.activity != null) {
            plugin.emitStatus("setup_tunnel");
        } else {
            plugin.awaitingActivity = true;
            Log.w(plugin.logTag, "setupTunnel: defer VPN permission until activity attached");
        }
        return Unit.INSTANCE;
    }
}
