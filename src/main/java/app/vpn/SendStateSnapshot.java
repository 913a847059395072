/*
 * Coroutine body that replies to a Flutter method call with the map returned by
 * plugin.buildBlockerMap. The map is built when the body runs, unlike SendStateMap, which sends a
 * map captured beforehand.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SendStateSnapshot extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result methodResult;
    public final WireguardFlutterPlugin plugin;

    /**
     * The continuation comes first, followed by the plugin and the result; create keeps this
     * order.
     */
    public SendStateSnapshot(Continuation continuation, WireguardFlutterPlugin plugin, MethodChannel.Result methodResult) {
        super(2, continuation);
        this.methodResult = methodResult;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendStateSnapshot) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendStateSnapshot(continuation, this.plugin, this.methodResult);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Since the map is built inside invokeSuspend, it reflects plugin state at the time this
        // coroutine runs, not when it was created.
        this.methodResult.success(this.plugin.buildBlockerMap());
        return Unit.INSTANCE;
    }
}
