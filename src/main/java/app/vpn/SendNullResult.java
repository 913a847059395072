package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Replies through success with null rather than an empty string, unlike SendEmptyResult.
 */
public final class SendNullResult extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result $result;

    public SendNullResult(MethodChannel.Result methodChannelResult, Continuation continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendNullResult) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendNullResult(this.$result, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        this.$result.success(null);
        return Unit.INSTANCE;
    }
}
