package session

import android.content.Context

/** The vpn_session_v1 preferences: the saved connection, the unified state and the last error. */
fun readVpnSession(context: Context): Map<String, Any?> =
    context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).all
