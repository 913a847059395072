package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the system VPN settings screen and replies with null, or replies no_activity when no
 * activity is attached.
 */
public final class OpenVpnSettings extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin this$0;
    public final MethodChannel.Result $result;

    public OpenVpnSettings(Continuation continuation, WireguardFlutterPlugin wireguardFlutterPlugin, MethodChannel.Result methodChannelResult) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
        this.$result = methodChannelResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((OpenVpnSettings) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new OpenVpnSettings(continuation, this.this$0, this.$result);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Activity activity = this.this$0.activity;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result methodChannelResult = this.$result;
        if (activity == null) {
            methodChannelResult.error("no_activity", "Activity not ready", null);
        } else {
            activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
            // Sent only after startActivity returns; if that throws, no reply is sent.
            methodChannelResult.success(null);
        }
        return unit;
    }
}
