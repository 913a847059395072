package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;

import continuations.SuspendBlock;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import results.ResultChecks;

/**
 * Runs the notification disconnect for a broadcast receiver that deferred its result.
 */
public final class DisconnectReceiverAction extends SuspendBlock implements Function2 {
   public final Context context;
   public final BroadcastReceiver.PendingResult pendingResult;

   public DisconnectReceiverAction(Context context, BroadcastReceiver.PendingResult pendingResult, Continuation completion) {
      super(2, completion);
      this.context = context;
      this.pendingResult = pendingResult;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      DisconnectReceiverAction task = (DisconnectReceiverAction) create((Continuation) completion, scope);
      Unit unit = Unit.INSTANCE;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      return new DisconnectReceiverAction(this.context, this.pendingResult, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
      ResultChecks.throwOnFailure(result);

      // finish runs in finally, so the broadcast is released even if the disconnect throws.
      try {
         Context context = this.context;
         // A null context throws here before any disconnect, yet the pending result is still
         // finished.
         Intrinsics.checkNotNull(context);
         VpnDisconnectHelper.disconnectFromNotification(context);
      } finally {
         pendingResult.finish();
      }

      return Unit.INSTANCE;
   }
}
