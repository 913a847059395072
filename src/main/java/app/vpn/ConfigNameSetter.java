package app.vpn;

import io.flutter.plugin.common.MethodChannel;

import com.wireguard.android.backend.Tunnel;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import coroutines.DispatcherHolder;

import dispatch.SchedulerHolder;

import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

/**
 * Coroutine body that validates and stores a new tunnel name, then answers the method-channel
 * call.
 */
public final class ConfigNameSetter extends SuspendLambda implements Function2<Object, Object, Object> {
   public final String name;
   public final WireguardFlutterPlugin service;
   public final MethodChannel.Result callback;

   public ConfigNameSetter(String name, WireguardFlutterPlugin service, MethodChannel.Result callback, Continuation completion) {
      super(2, completion);
      this.name = name;
      this.service = service;
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ConfigNameSetter task = (ConfigNameSetter) create(scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      WireguardFlutterPlugin service = this.service;
      MethodChannel.Result callback = this.callback;
      return new ConfigNameSetter(this.name, service, callback, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the resumed result carries a failure.
      ResultKt.throwOnFailure(result);
      Pattern namePattern = Tunnel.NAME_PATTERN;
      String name = this.name;
      boolean matches = namePattern.matcher(name).matches();
      Unit unit = Unit.INSTANCE;
      MethodChannel.Result callback = this.callback;
      WireguardFlutterPlugin service = this.service;
      // A name failing the tunnel name pattern gets an error reply and leaves the stored name
      // unchanged.
      if (!matches) {
         WireguardFlutterPlugin.postStage(service, callback, "Invalid Name");
         return unit;
      }
      service.tunnelName = name;
      CoroutineScope scope = service.mainScope;
      SchedulerHolder defaultScheduler = DispatcherHolder.defaultScheduler;
      // The name update runs on the main dispatcher in the plugin's scope; the caller is answered
      // without waiting for it.
      BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new DeferSetupTunnel(service, null));
      callback.success(null);
      return unit;
   }
}
