package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.util.HashMap;

/**
 * The constructor takes the continuation first, unlike most of its siblings.
 */
public final class SendStateSnapshot extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result $result;
    public final WireguardFlutterPlugin this$0;

    public SendStateSnapshot(Continuation continuation, WireguardFlutterPlugin wireguardFlutterPlugin, MethodChannel.Result methodChannelResult) {
        super(2, continuation);
        this.$result = methodChannelResult;
        this.this$0 = wireguardFlutterPlugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendStateSnapshot) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendStateSnapshot(continuation, this.this$0, this.$result);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Built when the body runs, not when this is created, so it reflects the plugin at that
        // moment.
        HashMap blockerMap = this.this$0.buildBlockerMap();
        this.$result.success(blockerMap);
        return Unit.INSTANCE;
    }
}
