package app.vpn;

import channel.MethodChannelResult;

import com.wireguard.android.backend.Tunnel;

import continuations.SuspendBlock;

import coroutines.CoroutineHelpers;
import coroutines.DispatcherHolder;

import dispatch.SchedulerHolder;

import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import results.ResultChecks;

import scopes.ContextScope;
import scopes.MainDispatcherHolder;

/**
 * Coroutine body that validates and stores a new tunnel name, then answers the method-channel
 * call.
 */
public final class ConfigNameSetter extends SuspendBlock implements Function2 {
   public final String name;
   public final WireguardFlutterPlugin service;
   public final MethodChannelResult callback;

   public ConfigNameSetter(String name, WireguardFlutterPlugin service, MethodChannelResult callback, Continuation completion) {
      super(2, completion);
      this.name = name;
      this.service = service;
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ConfigNameSetter task = (ConfigNameSetter) create((Continuation) completion, scope);
      Unit unit = Unit.INSTANCE;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      WireguardFlutterPlugin service = this.service;
      MethodChannelResult callback = this.callback;
      return new ConfigNameSetter(this.name, service, callback, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the resumed result carries a failure.
      ResultChecks.throwOnFailure(result);
      Pattern namePattern = Tunnel.NAME_PATTERN;
      String name = this.name;
      boolean matches = namePattern.matcher(name).matches();
      Unit unit = Unit.INSTANCE;
      MethodChannelResult callback = this.callback;
      WireguardFlutterPlugin service = this.service;
      // A name failing the tunnel name pattern gets an error reply and leaves the stored name
      // unchanged.
      if (!matches) {
         WireguardFlutterPlugin.replyError(service, callback, "Invalid Name");
         return unit;
      }
      service.tunnelName = name;
      ContextScope scope = service.scope;
      SchedulerHolder defaultScheduler = DispatcherHolder.defaultScheduler;
      // The name update runs on the main dispatcher in the plugin's scope; the caller is answered
      // without waiting for it.
      CoroutineHelpers.launch(scope, MainDispatcherHolder.dispatcher, new TunnelNameUpdate(service, null), 2);
      callback.success(null);
      return unit;
   }
}
