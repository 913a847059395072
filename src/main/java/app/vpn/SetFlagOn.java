/*
 * Coroutine body that turns the captured TunnelController's enabled flag on through the static
 * TunnelController.setEnabled method.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import tunnel.TunnelController;

/**
 * Calls TunnelController.setEnabled with true for the captured controller; every run through invoke
 * works on a fresh copy made by create.
 */
public final class SetFlagOn extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The controller whose flag is set; it is shared by every copy that create makes.
     */
    public final TunnelController controller;

    public SetFlagOn(TunnelController controller, Continuation continuation) {
        super(2, continuation);
        this.controller = controller;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SetFlagOn) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SetFlagOn(this.controller, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The flag is set only after the resume result is checked; a failure rethrown here leaves
        // it unchanged.
        ResultKt.throwOnFailure(result);
        TunnelController.setEnabled(this.controller, true);
        return Unit.INSTANCE;
    }
}
