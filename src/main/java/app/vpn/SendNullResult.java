/*
 * Coroutine body that completes a pending Flutter method call successfully with no result value.
 * Each invoke runs a copy made by create, and that copy sends its reply before invoke returns.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Replies through success with null rather than an empty string, unlike SendEmptyResult.
 */
public final class SendNullResult extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The reply target; it is shared by the original and every copy.
     */
    public final MethodChannel.Result methodResult;

    public SendNullResult(MethodChannel.Result methodResult, Continuation continuation) {
        super(2, continuation);
        this.methodResult = methodResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendNullResult) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendNullResult(this.methodResult, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The call is answered only if the resume result is not a failure; otherwise that failure
        // is rethrown here.
        ResultKt.throwOnFailure(result);
        this.methodResult.success(null);
        return Unit.INSTANCE;
    }
}
