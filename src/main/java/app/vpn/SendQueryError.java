/*
 * Coroutine body that fails a pending Flutter method call with the error code queryStatus, passing
 * on the message of the captured exception and no details. invoke runs a fresh copy from create at
 * once.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SendQueryError extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result methodResult;
    /**
     * The failure whose message is reported; create hands the same exception to each copy.
     */
    public final Exception exception;

    public SendQueryError(MethodChannel.Result methodResult, Exception exception, Continuation continuation) {
        super(2, continuation);
        this.methodResult = methodResult;
        this.exception = exception;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendQueryError) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendQueryError(this.methodResult, this.exception, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // getMessage returns null for an exception built without a message, and that null is then
        // sent as the error message.
        this.methodResult.error("queryStatus", this.exception.getMessage(), null);
        return Unit.INSTANCE;
    }
}
