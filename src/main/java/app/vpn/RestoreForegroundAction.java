/*
 * Rebuilds the foreground-service notification inside a coroutine body, but only when the
 * WireGuard backend reports a running tunnel. It reads the unified state through StatusReporter
 * and the node details from the vpn_session_v1 preferences to choose between a connecting
 * notification and a connected one. With no tunnel, or on any exception, it calls stopSelf instead
 * of showing a notification.
 */
package app.vpn;

import android.content.Context;
import android.util.Log;

import billion.group.wireguard_flutter.VpnForegroundService;

import com.wireguard.android.backend.GoBackend;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.Collection;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import kotlin.ResultKt;

import app.vpn.util.StatusReporter;

public final class RestoreForegroundAction extends SuspendLambda implements Function2<Object, Object, Object> {
   public final VpnForegroundService service;

   public RestoreForegroundAction(VpnForegroundService service, Continuation completion) {
      super(2, completion);
      this.service = service;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((RestoreForegroundAction) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new RestoreForegroundAction(this.service, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);

      try {
         Collection<String> tunnels = new GoBackend(service.getApplicationContext()).getRunningTunnelNames();
         boolean empty = tunnels.isEmpty();
         // running only feeds the log line; the decision below uses empty.
         boolean running = !empty;
         Object unifiedState = StatusReporter.readStatus(service.getApplicationContext()).get("unified_state");
         String unified = unifiedState != null ? unifiedState.toString() : null;
         Log.i("SpeedCN", "restoreForeground precheck: tunnels=" + tunnels + " unified=" + unified + " running=" + running + " reason=fallback_restore_foreground_notification");
         if (empty) {
            Log.i("SpeedCN", "restoreForeground skipped: no tunnel reason=fallback_restore_foreground_notification");
            service.stopSelf();
            return Unit.INSTANCE;
         }

         // title: node name, else node id, else a generic label
         String title = service.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).getString("node_name", null);
         if (title == null || StringsKt.isBlank(title)) {
            title = service.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).getString("node_id", null);
            // Only a missing node_id falls back to VPN. A blank node_id is used as it is, which
            // gives a title with nothing after the prefix.
            if (title == null) {
               title = "VPN";
            }
         }

         // Any unified state other than starting_vpn, handshaking or building_config, including
         // null when no state is stored, gets the connected notification with the title. For
         // example, unified=handshaking shows the connecting notification. The last argument is
         // false for the connected notification and true for the connecting one.
         service.showForeground(!"starting_vpn".equals(unified) && !"handshaking".equals(unified) && !"building_config".equals(unified)
               ? service.buildNotification("已连接：".concat(title), "点击返回应用；可用「断开」结束 VPN", false)
               : service.buildNotification("正在连接…", "恢复通知", true));
         Log.i("SpeedCN", "restoreForeground startForeground ok reason=fallback_restore_foreground_notification");
         return Unit.INSTANCE;
      } catch (Exception e) {
         // Errors from the backend, the preferences or the notification all end here, so a failed
         // restore finishes with the service stopped rather than left running.
         Log.e("SpeedCN", "restoreForeground failed reason=fallback_restore_foreground_notification", e);
         service.stopSelf();
         return Unit.INSTANCE;
      }
   }
}
