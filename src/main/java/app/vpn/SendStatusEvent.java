package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Passes $method as the first argument to $result.error, with null for the other two.
 */
public final class SendStatusEvent extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result $result;
    public final String $method;

    public SendStatusEvent(MethodChannel.Result result, String str, Continuation continuation) {
        super(2, continuation);
        this.$result = result;
        this.$method = str;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendStatusEvent) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendStatusEvent(this.$result, this.$method, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        this.$result.error(this.$method, null, null);
        return Unit.INSTANCE;
    }
}
