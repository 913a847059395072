/*
 * Keeps a connection's details and the status keys in the vpn_session_v1 preferences.
 * saveConnectionInfo writes all the connection fields through one editor. readStatus reads the
 * four status keys, which VpnUtils writes. readStatusExtras builds on readStatus and keeps only
 * the keys that have a value.
 */
package app.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes the connected session and reads back the recorded status; both live in vpn_session_v1.
 */
public class StatusReporter {
   /**
    * These are the keys VpnUtils writes: updateVpnState sets unified_state and unified_reason, and
    * reportVpnError sets the last error's code and message.
    */
   private static final String[] STATUS_KEYS = {"unified_state", "unified_reason", "last_error_code", "last_error_message"};

   public static void saveConnectionInfo(Context context, String wgQuick, String tunnelName, String nodeId, String nodeName, String endpoint, Integer wgPort, String serverPublicKey, String clientAddress, String dns, String allowedIps) {
      SharedPreferences.Editor editor = context.getSharedPreferences("vpn_session_v1", 0).edit()
            .putString("wg_quick", wgQuick)
            .putString("tunnel_name", tunnelName)
            .putString("node_id", nodeId)
            .putString("node_name", nodeName)
            .putString("endpoint", endpoint)
            .putString("server_public_key", serverPublicKey)
            .putString("client_address", clientAddress)
            .putString("dns", dns)
            .putString("allowed_ips", allowedIps);
      // A null port puts nothing, and nothing is removed, so any wg_port saved by an earlier
      // session stays in place.
      if (wgPort != null) {
         editor.putInt("wg_port", wgPort);
      }
      // apply updates the in-memory preferences at once and writes to disk later, so a read in the
      // same process right after sees the new values.
      editor.apply();
   }

   /** Every status key, with null where nothing is recorded. */
   public static Map<String, Object> readStatus(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("vpn_session_v1", 0);
      Map<String, Object> status = new HashMap<>();
      for (String key : STATUS_KEYS) {
         status.put(key, prefs.getString(key, null));
      }
      return status;
   }

   /** The recorded status entries only. */
   public static Map<String, Object> readStatusExtras(Context context) {
      Map<String, Object> extras = new HashMap<>();
      for (Map.Entry<String, Object> entry : readStatus(context).entrySet()) {
         // readStatus maps each key that was never recorded to null, so a session with only
         // unified_state set gives extras with that one entry.
         if (entry.getValue() != null) {
            extras.put(entry.getKey(), entry.getValue());
         }
      }
      return extras;
   }
}
