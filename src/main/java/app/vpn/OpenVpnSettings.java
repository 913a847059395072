/*
 * Coroutine body that opens the system VPN settings screen from the plugin's current activity and
 * then answers the pending Flutter method call. Without an activity it answers with the
 * no_activity error instead, so the caller gets a reply on both branches.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.app.Activity;
import android.content.Intent;

public final class OpenVpnSettings extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin plugin;
    public final MethodChannel.Result methodResult;

    /**
     * The continuation comes first here, unlike in most sibling classes; create passes arguments
     * in this same order.
     */
    public OpenVpnSettings(Continuation continuation, WireguardFlutterPlugin plugin, MethodChannel.Result methodResult) {
        super(2, continuation);
        this.plugin = plugin;
        this.methodResult = methodResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((OpenVpnSettings) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new OpenVpnSettings(continuation, this.plugin, this.methodResult);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The activity is read once into a local, so the null check and the startActivity call use
        // the same reference.
        Activity activity = this.plugin.activity;
        if (activity == null) {
            methodResult.error("no_activity", "Activity not ready", null);
        } else {
            activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
            // success is sent only after startActivity returns without throwing.
            methodResult.success(null);
        }
        return Unit.INSTANCE;
    }
}
