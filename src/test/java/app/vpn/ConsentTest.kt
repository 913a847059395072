/*
 * Drives the plugin's VPN consent flow through the inherited call, waitFor and idleFor helpers,
 * with consent requested under request code 10014. The tests cover how the result listener follows
 * activity attach and detach, how the prompt is deferred until an activity exists, and how the
 * watchdog job is replaced and runs out. They also check that a granted result clears the stored
 * error and that each kind of refusal stores its blocker code. The last test checks that an engine
 * detach drops the network callback and the channel handler but leaves a running tunnel up.
 */
package app.vpn

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ConsentTest : PluginHost() {
    /**
     * Waits until the plugin marks a request in flight, so the steps after it find the dialog
     * already started.
     */
    private fun requestConsent() {
        plugin.onAttachedToActivity(binding)
        call("checkPermission")
        waitFor { plugin.inFlight }
    }

    /**
     * The code that a refused result writes to vpn_session_v1.
     */
    private fun stored() = session()["last_error_code"]

    @Test
    fun attachRecordsGivenConsentAndRebindingMovesTheResultListener() {
        attachWithConsent()
        assertFalse(plugin.inFlight)
        val second = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get())
        plugin.onReattachedToActivityForConfigChanges(second)
        // After the reattach, only the new binding carries the plugin's listener, so the old one
        // no longer takes 10014.
        assertFalse(binding.onActivityResult(10014, Activity.RESULT_OK, null))
        assertTrue(second.onActivityResult(10014, Activity.RESULT_OK, null))
        // A config-change detach removes the listener until the next attach.
        plugin.onDetachedFromActivityForConfigChanges()
        assertFalse(second.onActivityResult(10014, Activity.RESULT_OK, null))
        plugin.onAttachedToActivity(second)
        plugin.onDetachedFromActivity()
        assertNull(plugin.activity)
        assertFalse(second.onActivityResult(10014, Activity.RESULT_OK, null))
    }

    @Test
    fun requestWithoutActivityWaitsForOneAndThenPromptsOnce() {
        call("checkPermission")
        waitFor { plugin.awaitingActivity }
        plugin.onAttachedToActivity(binding)
        assertFalse(plugin.awaitingActivity)
        // The prompt runs 600 ms after the attach: nothing has started at 599 ms, and one more
        // millisecond starts it.
        idleFor(599)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        idleFor(1)
        waitFor { shadowOf(activity).nextStartedActivityForResult?.requestCode == 10014 }
        // A reattach after the dialog is up must not prompt again; a further 1000 ms shows no new
        // start.
        plugin.onReattachedToActivityForConfigChanges(binding)
        idleFor(1000)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun dialogStampsTheRequestAndANewRequestReplacesTheWatchdog() {
        requestConsent()
        // permissionRequestTime is stamped when the dialog starts, so it lies within 5 s of now.
        assertTrue(System.currentTimeMillis() - plugin.permissionRequestTime in 0..5000)
        val first = plugin.consentJob!!
        call("checkPermission")
        // A second request swaps in a new consentJob and cancels the first.
        waitFor { plugin.consentJob !== first }
        assertTrue(first.isCancelled)
        // With no result arriving, the watchdog runs out within 12 s and clears inFlight itself.
        idleFor(12_000)
        assertFalse(plugin.inFlight)
        assertTrue(plugin.consentJob!!.isCompleted)
    }

    @Test
    fun grantedResultRecordsConsentAndClearsTheStoredError() {
        requestConsent()
        // commit writes at once, so the stale code is in place before the result comes in.
        app.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().putString("last_error_code", "x").commit()
        assertTrue(binding.onActivityResult(10014, Activity.RESULT_OK, null))
        assertTrue(plugin.havePermission)
        assertFalse(plugin.inFlight)
        assertTrue(plugin.consentJob!!.isCancelled)
        assertNull(stored())
        // Any other request code is left for other listeners: the call returns false.
        assertFalse(binding.onActivityResult(1, Activity.RESULT_OK, null))
    }

    @Test
    fun refusedResultStoresWhatBlockedIt() {
        requestConsent()
        // A refusal right after the prompt counts as a fast dismiss.
        binding.onActivityResult(10014, Activity.RESULT_CANCELED, null)
        assertEquals("vpn_permission_fast_dismiss", stored())
        assertEquals("vpn_permission_fast_dismiss", (call("queryVpnPermissionBlocker").value as Map<*, *>)["blocker_code"])
        assertFalse(plugin.havePermission)

        app.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit().clear().commit()
        // Each refusal here is stamped 5 s after its request, so it is not a fast dismiss and
        // always_on_vpn_app decides the code: another package, this package, or none for a plain
        // denial.
        for ((alwaysOn, code) in listOf("com.other.vpn" to "always_on_other_vpn", app.packageName to "always_on_stale_self", null to "vpn_permission_denied")) {
            Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", alwaysOn)
            plugin.permissionRequestTime = System.currentTimeMillis() - 5_000
            binding.onActivityResult(10014, Activity.RESULT_CANCELED, null)
            assertEquals(code, stored())
        }
    }

    @Test
    fun engineDetachStopsRecoveryAndChannelsButLeavesTheVpn() {
        // With no consent left to ask, GoBackend brings the tunnel up directly, without the
        // plugin.
        ShadowVpnService.setPrepareResult(null)
        GoBackend(app).setState(Tunnel.State.UP, WireGuardTunnel("wg0", null), Config.parse(CONFIG.byteInputStream()))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The plugin's default-network callback is the only one registered before the detach.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        plugin.onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding(app, messenger))
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertEquals("notImplemented", call("stage").text)
        // The detach leaves the tunnel the backend brought up still running.
        assertEquals(setOf("wg0"), running())
    }
}
