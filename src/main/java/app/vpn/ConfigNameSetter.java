/*
 * Validates a tunnel name requested from Flutter inside a coroutine body. If the name passes, it
 * stores the name on the plugin and schedules tunnel setup on the main dispatcher. The shared
 * state is the plugin's tunnelName and mainScope. The Flutter result is answered once, with either
 * the invalid-name stage or success.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;

import com.wireguard.android.backend.Tunnel;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

import kotlinx.coroutines.Dispatchers;

public final class ConfigNameSetter extends SuspendLambda implements Function2<Object, Object, Object> {
   public final String name;
   public final WireguardFlutterPlugin plugin;
   public final MethodChannel.Result callback;

   public ConfigNameSetter(String name, WireguardFlutterPlugin plugin, MethodChannel.Result callback, Continuation completion) {
      super(2, completion);
      this.name = name;
      this.plugin = plugin;
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      // Builds a fresh copy bound to the given continuation and runs its body at once, with Unit
      // as the resumed value.
      return ((ConfigNameSetter) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new ConfigNameSetter(this.name, this.plugin, this.callback, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      // A name that fails Tunnel.NAME_PATTERN reports the Invalid Name stage and returns before
      // tunnelName changes, so the earlier name stays in force.
      if (!Tunnel.NAME_PATTERN.matcher(name).matches()) {
         WireguardFlutterPlugin.postStage(plugin, callback, "Invalid Name");
         return Unit.INSTANCE;
      }
      plugin.tunnelName = name;
      BuildersKt.launch(plugin.mainScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new DeferSetupTunnel(plugin, null));
      // Success is sent right after the launch, without waiting for DeferSetupTunnel to finish, so
      // a setup failure is not reported through this callback.
      callback.success(null);
      return Unit.INSTANCE;
   }
}
