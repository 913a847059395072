/*
 * Runs the notification's disconnect action inside a coroutine body, then releases the broadcast
 * it was started from. The receiver's pending result is finished in the finally block, whether the
 * disconnect succeeds or throws.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ResultKt;

public final class DisconnectReceiverAction extends SuspendLambda implements Function2<Object, Object, Object> {
   public final Context context;
   public final BroadcastReceiver.PendingResult pendingResult;

   public DisconnectReceiverAction(Context context, BroadcastReceiver.PendingResult pendingResult, Continuation completion) {
      super(2, completion);
      this.context = context;
      this.pendingResult = pendingResult;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((DisconnectReceiverAction) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new DisconnectReceiverAction(this.context, this.pendingResult, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);

      try {
         // A null context throws here, before any disconnect work, and the finally block still
         // finishes the broadcast.
         Intrinsics.checkNotNull(context);
         VpnDisconnectHelper.disconnectFromNotification(context);
      } finally {
         // Without finish, the system keeps the asynchronous broadcast open until it times out.
         pendingResult.finish();
      }

      return Unit.INSTANCE;
   }
}
