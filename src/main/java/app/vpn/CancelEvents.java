/*
 * Coroutine body, in the form of a two-argument Kotlin SuspendLambda, that answers a pending
 * Flutter method call as unsupported. invoke builds a fresh copy through create, bound to the
 * given completion, and runs its invokeSuspend at once with Unit, so the reply is sent during the
 * invoke call itself.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Only calls notImplemented on the captured methodResult; no value or message is passed.
 */
public final class CancelEvents extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The pending call this body answers; it is carried unchanged into every copy made by create.
     */
    public final MethodChannel.Result methodResult;

    public CancelEvents(MethodChannel.Result methodResult, Continuation continuation) {
        super(2, continuation);
        this.methodResult = methodResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((CancelEvents) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CancelEvents(this.methodResult, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown here, so notImplemented is skipped in that case.
        ResultKt.throwOnFailure(result);
        this.methodResult.notImplemented();
        return Unit.INSTANCE;
    }
}
