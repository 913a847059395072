/*
 * Coroutine body that fails a pending Flutter method call, using a captured string as the error
 * code. Each invoke runs a fresh copy made by create, and that copy replies before invoke returns.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Passes reason as the first argument to methodResult.error, with null for the other two.
 */
public final class SendStatusEvent extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result methodResult;
    /**
     * This becomes the error code on the Dart side; create carries it into each copy.
     */
    public final String reason;

    public SendStatusEvent(MethodChannel.Result methodResult, String reason, Continuation continuation) {
        super(2, continuation);
        this.methodResult = methodResult;
        this.reason = reason;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendStatusEvent) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SendStatusEvent(this.methodResult, this.reason, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, and then no error reply is sent.
        ResultKt.throwOnFailure(result);
        this.methodResult.error(this.reason, null, null);
        return Unit.INSTANCE;
    }
}
