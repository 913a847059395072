package app.vpn;

import android.net.VpnService;
import android.util.Log;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import android.app.Activity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

/**
 * Re-checks VPN consent when a host activity is attached, recording the result on the plugin.
 */
public final class SyncVpnPermission extends SuspendLambda implements Function2<Object, Object, Object> {
   public final WireguardFlutterPlugin service;
   public final String reason;

   public SyncVpnPermission(WireguardFlutterPlugin service, String reason, Continuation completion) {
      super(2, completion);
      this.service = service;
      this.reason = reason;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      SyncVpnPermission task = (SyncVpnPermission) create(scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new SyncVpnPermission(this.service, this.reason, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      WireguardFlutterPlugin service = this.service;
      Activity activity = service.activity;
      Unit unit = Unit.INSTANCE;
      // prepare returns null once the user has consented. Otherwise, or with no activity, nothing
      // changes and both flags keep their values.
      if (activity != null && VpnService.prepare(activity) == null) {
         service.havePermission = true;
         // The in-flight flag is cleared only when permission is confirmed.
         service.inFlight = false;
         Log.i(service.logTag, "syncVpnPermission granted reason=".concat(this.reason));
      }

      return unit;
   }
}
