/*
 * Tears down WireGuard tunnels and resets the stored VPN session, for callers such as the
 * notification's disconnect action. disconnect reads the persisted tunnel name and wg-quick text
 * from the vpn_session_v1 preferences and passes them to awaitTunnelsDown, which sets tunnels DOWN
 * and waits for them to stop. It records any error in the same preferences. Then, on every path,
 * it clears the session, stops the service and reports the idle and disconnected state. The
 * singleton also handles the Flutter event channel, keeping the listener's sink in
 * WireguardFlutterPlugin.eventSink.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import collections.ConnectTunnelBlock;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import enums.BackendErrors;

import io.flutter.plugin.common.EventChannel;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import tasks.StatusRunnable;

import app.vpn.util.VpnUtils;

public final class VpnDisconnectHelper implements EventChannel.StreamHandler {
   public static final VpnDisconnectHelper INSTANCE = new VpnDisconnectHelper();

   public static void disconnect(Context context, String reason, Backend backend, WireGuardTunnel tunnel, Config cfg, String preferredName, boolean force) {
      Log.i("SpeedCN", "VpnDisconnectHelper.disconnect reason=" + reason + " force=" + force);
      // The reason is written first so the finally block can carry it over when it clears the
      // session.
      context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().putString("last_disconnect_reason", reason).apply();
      String tunnelName = context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).getString("tunnel_name", null);
      String wgQuick = context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).getString("wg_quick", null);
      Config config;
      // A persisted config takes priority over the caller's cfg. A blank value or a parse failure
      // falls back to cfg, which may be null.
      if (wgQuick != null && !StringsKt.isBlank(wgQuick)) {
         try {
            byte[] bytes = wgQuick.getBytes(Charsets.UTF_8);
            config = Config.parse(new ByteArrayInputStream(bytes));
         } catch (Throwable throwable) {
            Log.e("SpeedCN", "parse persisted wg failed: " + throwable.getMessage(), throwable);
            config = cfg;
         }
      } else {
         config = cfg;
      }

      // a missing or blank persisted tunnel name falls back to the caller's name
      if (tunnelName == null || StringsKt.isBlank(tunnelName)) {
         tunnelName = preferredName;
      }

      try {
         // lets the BackendException handler compile; the callees declare no checked exceptions
         if (false) {
            throw (BackendException) null;
         }
         // A null backend gets a fresh GoBackend; the cast below assumes any supplied backend is
         // also a GoBackend.
         Backend target = backend == null ? new GoBackend(context.getApplicationContext()) : backend;
         Collection<String> running = ((GoBackend) target).getRunningTunnelNames();
         Log.i("SpeedCN", "disconnect running_tunnels_before=" + running + " preferred=" + tunnelName + " has_config=" + (config != null) + " reason=" + reason);

         if (config != null) {
            // An InterruptedException from the polling sleeps is caught by the Throwable handler
            // below and stored with last_error_code set to throwable.
            awaitTunnelsDown(target, config, tunnelName, tunnel, force, reason);
         } else {
            // Without a config nothing can be set DOWN, so running tunnels are only recorded as an
            // orphan_tunnel error, with their names joined by commas (for example wg0, wg1).
            if (!running.isEmpty()) {
               Log.e("SpeedCN", "orphan tunnels=" + running + " but no wg config; cannot setState DOWN reason=" + reason);
               String names = String.join(", ", running);
               context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().putString("last_error_code", "orphan_tunnel").putString("last_error_message", names).apply();
            } else {
               Log.w("SpeedCN", "no persisted session and no running tunnels reason=".concat(reason));
            }
         }
      } catch (BackendException e) {
         Log.e("SpeedCN", "BackendException: ".concat(BackendErrors.errorName(e.errorCode)), e);
         int code = e.errorCode;
         // An error code of 0 stores a null message.
         String message = code != 0 ? BackendErrors.errorMessage(code) : null;
         context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().putString("last_error_code", "backend").putString("last_error_message", message).apply();
      } catch (Throwable t) {
         Log.e("SpeedCN", "disconnect failed: " + t.getMessage(), t);
         String message = t.getMessage();
         context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().putString("last_error_code", "throwable").putString("last_error_message", message).apply();
      } finally {
         // Runs on every path: wipes the session file but for the disconnect reason and the last
         // error, stops the service and reports idle both to stored state and to listeners.
         SharedPreferences session = context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE);
         // The getString arguments are read before apply commits the clear. So these three keys
         // keep their values while every other session key is removed.
         session.edit().clear().putString("last_disconnect_reason", session.getString("last_disconnect_reason", null))
               .putString("last_error_code", session.getString("last_error_code", null))
               .putString("last_error_message", session.getString("last_error_message", null)).apply();
         VpnUtils.stopVpnService(context);
         Context applicationContext = context.getApplicationContext();
         VpnUtils.updateVpnState(applicationContext, "idle", "disconnect_helper_".concat(reason));
         String stage = "disconnected";
         // currentStage is set before the StatusRunnable is posted, and the main looper then runs
         // that runnable on the main thread.
         WireguardFlutterPlugin.currentStage = stage;
         Handler handler = new Handler(Looper.getMainLooper());
         handler.post(new StatusRunnable(stage));
      }
   }

   public static void disconnectFromNotification(Context context) {
      disconnect(context, "notification_action", null, null, null, null, false);
   }

   // a forced teardown retries more often and polls longer before giving up
   public static void awaitTunnelsDown(Backend backend, Config config, String preferredName, Tunnel tunnel, boolean force, String reason) throws InterruptedException {
      // Each attempt collects the running tunnel names plus preferredName, sets each one DOWN,
      // then polls until none are running. It returns as soon as nothing runs and otherwise tries
      // again. Worst-case wait per attempt: forced is 30 polls of 400 ms (about 12 s) over 5
      // attempts; normal is 10 polls of 200 ms (about 2 s) over 2 attempts.
      int attempts = force ? 5 : 2;
      long delay = force ? 400L : 200L;
      int polls = force ? 30 : 10;

      for (int attempt = 1; attempt <= attempts; ++attempt) {
         GoBackend goBackend = (GoBackend) backend;
         // A LinkedHashSet drops a preferred name that is already in the running list, and the
         // running names keep their order first.
         Set<String> names = new LinkedHashSet<>();
         for (String running : goBackend.getRunningTunnelNames()) {
            names.add(running);
         }

         if (preferredName != null && !StringsKt.isBlank(preferredName)) {
            names.add(preferredName);
         }

         // This early exit needs an empty set, which a non-blank preferredName prevents. On the
         // first attempt an empty set still goes on to the poll below.
         if (names.isEmpty() && attempt > 1) {
            Log.i("SpeedCN", "teardown confirmed down attempt=" + attempt + " reason=" + reason);
            return;
         }

         for (String name : names) {
            // Reuses the caller's handle when its name matches, otherwise builds a fresh handle;
            // the cast assumes a WireGuardTunnel.
            Tunnel target = tunnel != null && ((WireGuardTunnel) tunnel).name.equals(name) ? tunnel : new WireGuardTunnel(name, new ConnectTunnelBlock(name));
            // A failure on one name is logged and the loop moves on to the rest, so one stuck
            // tunnel does not stop the others from being set DOWN.
            try {
               goBackend.setState(Tunnel.State.DOWN, target, config);
            } catch (BackendException e) {
               Log.w("SpeedCN", "setState DOWN BackendException name=" + name + " err=" + BackendErrors.errorName(e.errorCode), e);
            } catch (Throwable t) {
               Log.w("SpeedCN", "setState DOWN failed name=" + name + " err=" + t.getMessage(), t);
            }
         }

         Set<String> runningAfter = goBackend.getRunningTunnelNames();
         // Once a read returns no names, the remaining iterations skip the sleep, so the wait ends
         // early.
         for (int poll = 0; poll < polls; ++poll) {
            if (!runningAfter.isEmpty()) {
               Thread.sleep(delay);
               runningAfter = goBackend.getRunningTunnelNames();
            }
         }

         Log.i("SpeedCN", "teardown attempt=" + attempt + '/' + attempts + " running_after=" + runningAfter + " reason=" + reason);
         if (runningAfter.isEmpty()) {
            return;
         }
      }

      // Reached only when every attempt still saw a running tunnel. Nothing is thrown or stored
      // here, so the caller's finally block still resets the session.
      Log.w("SpeedCN", "teardown finished but tunnels may still run names=" + ((GoBackend) backend).getRunningTunnelNames() + " reason=" + reason);
   }

   @Override
   public void onListen(Object arguments, EventChannel.EventSink sink) {
      // The static sink is shared with the plugin; onCancel sets it back to null when the listener
      // cancels.
      WireguardFlutterPlugin.eventSink = sink;
   }

   @Override
   public void onCancel(Object arguments) {
      WireguardFlutterPlugin.eventSink = null;
   }
}
