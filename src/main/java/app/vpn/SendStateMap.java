/*
 * Coroutine body that completes a Flutter method call successfully, using a captured HashMap as
 * the result. invoke runs a copy built by create, which binds the completion and sends the reply
 * at once.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.util.HashMap;

/**
 * Passes the same map object to success, so entries changed before this runs are included.
 */
public final class SendStateMap extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result methodResult;
    /**
     * This is a raw HashMap handed to the Flutter channel codec, so its keys and values must be
     * types that the codec can encode.
     */
    public final HashMap stateMap;

    public SendStateMap(MethodChannel.Result methodResult, HashMap map, Continuation continuation) {
        super(2, continuation);
        this.methodResult = methodResult;
        this.stateMap = map;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SendStateMap) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The same map reference is reused here, so every copy replies with that one shared map.
        return new SendStateMap(this.methodResult, this.stateMap, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        this.methodResult.success(this.stateMap);
        return Unit.INSTANCE;
    }
}
