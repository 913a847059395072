/*
 * Sends each wgcontrol method through the inherited call helper and checks the reply text and its
 * effects. These effects are the vpn_session_v1 entries returned by session(), the tunnels the
 * backend reports running, the foreground service actions started, and the wgstage events. Consent
 * comes either from attachWithConsent or from ShadowVpnService.setPrepareResult(null), which
 * leaves VpnService.prepare nothing to ask. Start is tried without consent, with success, with a
 * bad config and with a system refusal. Stop is checked for teardown, the session wipe, the stage
 * event and the retry budget, followed by the simpler queries, blockers, status and the settings
 * screen.
 */
package app.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class MethodChannelTest : PluginHost() {
    @Test
    fun initializeStoresOnlyValidNamesAndDefersThePromptWithoutActivity() {
        // initialize replies at once even without an activity; the prompt waits, shown by
        // awaitingActivity.
        assertEquals("success(null)", call("initialize", mapOf("localizedDescription" to "wg0")).text)
        waitFor { plugin.awaitingActivity }
        // A name with a space and a slash is refused, and the stored name stays wg0.
        assertEquals("error(Invalid Name)", call("initialize", mapOf("localizedDescription" to "bad name/1")).text)
        assertEquals("wg0", plugin.tunnelName)
    }

    @Test
    fun startWithoutConsentAsksForItAndRepliesError() {
        plugin.onAttachedToActivity(binding)
        call("initialize", mapOf("localizedDescription" to "wg0"))
        // Without consent, start replies with an error but still records requesting_permission and
        // launches the dialog under 10014.
        assertEquals("error(Permissions are not given)", start().text)
        assertEquals("requesting_permission", session()["unified_state"])
        waitFor { shadowOf(activity).nextStartedActivityForResult?.requestCode == 10014 }
        assertTrue(running().isEmpty())
    }

    @Test
    fun startWithConsentBringsTheTunnelUpAndSavesTheSession() {
        attachWithConsent()
        call("initialize", mapOf("localizedDescription" to "wg0"))
        // A stop before any connect: the connect's tunnel must still report its state changes.
        call("stop")
        // A stop before any connect still sends STOP to the foreground service.
        assertEquals("billion.group.wireguard_flutter.fg.STOP", shadowOf(app).nextStartedService.action)
        assertEquals("success(null)", start().text)
        assertEquals(setOf("wg0"), running())
        // nextStartedService hands back started services oldest first, so CONNECTING must come
        // before START.
        assertEquals("billion.group.wireguard_flutter.fg.CONNECTING", shadowOf(app).nextStartedService.action)
        assertEquals("billion.group.wireguard_flutter.fg.START", shadowOf(app).nextStartedService.action)
        val saved = session()
        assertEquals("connected", saved["unified_state"])
        assertEquals(CONFIG, saved["wg_quick"])
        // wg_port comes back as an Int and every other field as a String, as saveConnectionInfo
        // stores them.
        assertEquals(
            listOf("wg0", "n1", "Tokyo", "vpn.example.invalid:51820", 51820, "cGVlcg==", "10.8.0.2/32", "10.8.0.1", "0.0.0.0/0"),
            listOf("tunnel_name", "node_id", "node_name", "endpoint", "wg_port", "server_public_key", "client_address", "dns", "allowed_ips").map { saved[it] },
        )
        // A TOGGLE from the tunnel handle is recorded as handshaking off the calling thread, hence
        // the wait.
        plugin.tunnel!!.onStateChange(Tunnel.State.TOGGLE)
        waitFor { session()["unified_state"] == "handshaking" }
    }

    @Test
    fun startFailuresReplyTheErrorAndRecordIt() {
        attachWithConsent()
        call("initialize", mapOf("localizedDescription" to "wg0"))
        // A line that is not key = value makes the parse fail, and the error is recorded under the
        // code tunnel.
        assertTrue(start("[Interface]\nnot a key value line\n").text!!.startsWith("error(Bad wg-quick config"))
        assertEquals("tunnel", session()["last_error_code"])

        // Consent recorded by the plugin but refused by the system: the backend's reason is the reply.
        ShadowVpnService.setPrepareResult(Intent())
        // A prepare Intent means the system still wants consent; the backend's reply is the name
        // BackendErrors gives to code 1.
        assertEquals("error(VPN_NOT_AUTHORIZED)", start().text)
        assertEquals("backend", session()["last_error_code"])
        assertTrue(running().isEmpty())
    }

    @Test
    fun stopTakesTunnelsDownClearsTheSessionAndTellsTheListener() {
        attachWithConsent()
        call("initialize", mapOf("localizedDescription" to "wg0"))
        start()
        // The listener is added after start, so only events caused by stop are collected.
        messenger.listen("billion.group.wireguard_flutter/wgstage", sink)
        assertEquals("success(null)", call("stop", mapOf("reason" to "user_action")).text)
        assertTrue(running().isEmpty())
        assertNull(session()["wg_quick"])
        assertEquals("idle", session()["unified_state"])
        // The stage event is posted to the main looper, so it is waited for.
        waitFor { events == listOf<Any?>("disconnected") }
        assertEquals("success(disconnected)", call("stage").text)
        var action: String? = null
        // The loop drains earlier actions until it reaches STOP, and breaks on an empty queue so
        // the assertion reports it.
        while (action != "billion.group.wireguard_flutter.fg.STOP") action = shadowOf(app).nextStartedService?.action ?: break
        assertEquals("billion.group.wireguard_flutter.fg.STOP", action)

        // With the listener removed, a second stop sends no event and the count stays at 1.
        messenger.listen("billion.group.wireguard_flutter/wgstage", null)
        call("stop")
        idleFor(100)
        assertEquals(1, events.size)
    }

    /** A tunnel that keeps coming back: a normal stop tries twice, then still cleans up. */
    @Test
    fun teardownGivesUpAfterItsRetryBudget() {
        val config = Config.parse(CONFIG.byteInputStream())
        var downs = 0
        lateinit var tunnel: WireGuardTunnel
        // Each DOWN brings the tunnel straight back up, so no attempt to take it down sticks.
        tunnel = WireGuardTunnel("wg0") { state ->
            if (state == Tunnel.State.DOWN) {
                downs++
                GoBackend(app).setState(Tunnel.State.UP, tunnel, config)
            }
        }
        ShadowVpnService.setPrepareResult(null)
        GoBackend(app).setState(Tunnel.State.UP, tunnel, config)
        // node_id is stored so that the session wipe after giving up can be seen.
        app.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().putString("node_id", "n1").commit()
        VpnDisconnectHelper.disconnect(app, "test", GoBackend(app), tunnel, config, "wg0", false)
        // Two downs and no more: the retry budget is spent and the tunnel is left running.
        assertEquals(2, downs)
        assertEquals(setOf("wg0"), running())
        // Only the state, the helper's reason, built from the given reason, and the raw reason
        // survive the wipe; node_id is gone.
        assertEquals(mapOf("unified_state" to "idle", "unified_reason" to "disconnect_helper_test", "last_disconnect_reason" to "test"), session())
        // Nothing stored to take the tunnel down with: the orphan report outlives the session wipe.
        VpnDisconnectHelper.disconnectFromNotification(app)
        // The orphan report keeps the tunnel's name as its message.
        assertEquals(listOf("orphan_tunnel", "wg0"), listOf("last_error_code", "last_error_message").map { session()[it] })
    }

    @Test
    fun simpleQueriesAnswerAtOnce() {
        assertEquals("success(null)", call("logLifecycle", mapOf("event" to "resumed")).text)
        // Until POST_NOTIFICATIONS is granted the answer is denied; granting it flips the answer
        // to granted.
        assertEquals("success(denied)", call("queryNotificationPermission").text)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("success(granted)", call("queryNotificationPermission").text)
        assertEquals("notImplemented", call("unknownMethod").text)
    }

    @Test
    fun checkPermissionRepliesThenShowsTheConsentDialog() {
        plugin.onAttachedToActivity(binding)
        // The success reply comes before the dialog, which shows once the request is in flight.
        assertEquals("success(null)", call("checkPermission").text)
        waitFor { plugin.inFlight }
        assertEquals(10014, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun blockersAreReportedInPriorityOrder() {
        // Reads blocker_code from the map that the query replies with.
        fun blocker() = (call("queryVpnPermissionBlocker").value as Map<*, *>)["blocker_code"]
        // Order of precedence: a stored fast-dismiss code outranks always-on set to another app,
        // which was reported over the stale self case, which was reported over missing consent.
        assertEquals("vpn_consent_required", blocker())
        Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", app.packageName)
        assertEquals("always_on_stale_self", blocker())
        Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", "com.other.vpn")
        assertEquals("always_on_other_vpn", blocker())
        app.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
            .putString("last_error_code", "vpn_permission_fast_dismiss").commit()
        assertEquals("vpn_permission_fast_dismiss", blocker())
        Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", null)
        app.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().clear().commit()
        attachWithConsent()
        // With consent given and nothing stored or set, there is no blocker.
        assertNull(blocker())
    }

    @Test
    fun queryStatusAndRefreshFollowTheBackend() {
        ShadowVpnService.setPrepareResult(null)
        GoBackend(app).setState(Tunnel.State.UP, WireGuardTunnel("wg0", null), Config.parse(CONFIG.byteInputStream()))
        // refresh sets the unified state from what the backend reports running.
        assertEquals("success(null)", call("refresh").text)
        assertEquals("connected", session()["unified_state"])
        val status = call("queryStatus").value as Map<*, *>
        // Both running flags follow the backend's tunnel, while system_vpn_active stays false
        // here.
        assertEquals(listOf(true, true, false, "connected"), listOf("tunnel_running", "backend_tunnel_running", "system_vpn_active", "unified_state").map { status[it] })
        takeTunnelsDown()
        call("refresh")
        assertEquals("idle", session()["unified_state"])
        assertEquals(false, (call("queryStatus").value as Map<*, *>)["tunnel_running"])

        // A backend that could not be built: the calls waiting for it reply with an error.
        val unattached = WireguardFlutterPlugin()
        val reply = Reply()
        // Both coroutines run on Dispatchers.IO in the plugin's mainScope; reply is filled on
        // whichever thread answers, so it is polled.
        unattached.mainScope.launch(Dispatchers.IO) { initBackendCoroutine(unattached) }
        unattached.mainScope.launch(Dispatchers.IO) { queryStatusCoroutine(unattached, reply) }
        waitFor { reply.text != null }
        assertEquals("error(QUERY_STATUS_ERROR)", reply.text)
    }

    @Test
    fun openVpnSettingsStartsTheSettingsScreen() {
        // The reply is true, and the system VPN settings action is started from the application.
        assertEquals("success(true)", call("openVpnSettings").text)
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }
}
