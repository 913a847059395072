package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Replies through success with an empty string rather than null, unlike SendNullResult.
 */
public final class SendEmptyResult extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result $result;

    public SendEmptyResult(MethodChannel.Result methodChannelResult, Continuation continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendEmptyResult) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendEmptyResult(this.$result, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        this.$result.success("");
        return Unit.INSTANCE;
    }
}
