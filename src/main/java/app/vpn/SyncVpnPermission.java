/*
 * Rechecks VPN permission inside a coroutine body. When the system already grants it for the
 * plugin's activity, it marks the plugin as permitted and clears its in-flight flag. It never asks
 * the user for consent, and the reason string is only logged.
 */
package app.vpn;

import android.net.VpnService;
import android.util.Log;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import android.app.Activity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class SyncVpnPermission extends SuspendLambda implements Function2<Object, Object, Object> {
   public final WireguardFlutterPlugin plugin;
   public final String reason;

   public SyncVpnPermission(WireguardFlutterPlugin plugin, String reason, Continuation completion) {
      super(2, completion);
      this.plugin = plugin;
      this.reason = reason;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SyncVpnPermission) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new SyncVpnPermission(this.plugin, this.reason, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      Activity activity = plugin.activity;
      // VpnService.prepare returns null when no consent dialog is needed. If the activity is
      // missing or prepare returns an intent, the plugin's flags are left unchanged.
      if (activity != null && VpnService.prepare(activity) == null) {
         plugin.havePermission = true;
         plugin.inFlight = false;
         Log.i(plugin.logTag, "syncVpnPermission granted reason=".concat(this.reason));
      }

      return Unit.INSTANCE;
   }
}
