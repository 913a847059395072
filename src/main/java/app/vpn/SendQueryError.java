package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Reports under the name queryStatus with the exception message, which may be null.
 */
public final class SendQueryError extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result $result;
    public final Exception $e;

    public SendQueryError(MethodChannel.Result methodChannelResult, Exception e, Continuation continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
        this.$e = e;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendQueryError) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendQueryError(this.$result, this.$e, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        this.$result.error("queryStatus", this.$e.getMessage(), null);
        return Unit.INSTANCE;
    }
}
