package app.vpn;

import android.net.VpnService;
import android.util.Log;

import continuations.SuspendBlock;

import core.HostActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import results.ResultChecks;

/**
 * Re-checks VPN consent when a host activity is attached, recording the result on the plugin.
 */
public final class SyncVpnPermission extends SuspendBlock implements Function2 {
   public final WireguardFlutterPlugin service;
   public final String reason;

   public SyncVpnPermission(WireguardFlutterPlugin service, String reason, Continuation completion) {
      super(2, completion);
      this.service = service;
      this.reason = reason;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      SyncVpnPermission task = (SyncVpnPermission) create((Continuation) completion, scope);
      Unit unit = Unit.INSTANCE;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      return new SyncVpnPermission(this.service, this.reason, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultChecks.throwOnFailure(result);
      WireguardFlutterPlugin service = this.service;
      HostActivity activity = service.activity;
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
