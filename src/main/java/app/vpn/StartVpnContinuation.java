/*
 * Holds the suspended state of WireguardFlutterPlugin.startVpn, namely its context, last resumed
 * value and label, so the method can continue after a suspension.
 */
package app.vpn;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartVpnContinuation extends ContinuationImpl {
   public Context context;
   public Object result;
   public int label;
   public final WireguardFlutterPlugin plugin;

   public StartVpnContinuation(WireguardFlutterPlugin plugin, ContinuationImpl completion) {
      super(completion);
      this.plugin = plugin;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the top bit of label, then re-enters startVpn with this same object, passing null as
      // its second argument.
      this.label |= Integer.MIN_VALUE;
      return WireguardFlutterPlugin.startVpn(this.plugin, null, this);
   }
}
