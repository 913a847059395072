/*
 * Drives VpnForegroundService straight through onStartCommand with action strings and inspects the
 * foreground notification through Robolectric's service shadow. Outcomes are read from state the
 * service and plugin share: the vpn_session_v1 preferences and the process-wide running-tunnel
 * set. A null intent stands for a system restart, whose result depends on whether a tunnel is up.
 * Network callbacks and the notification's disconnect action work asynchronously, so those tests
 * poll with waitFor and advance the looper clock past a 3-second window.
 */
package billion.group.wireguard_flutter

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.vpn.PluginHost
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import app.vpn.WireGuardTunnel
import dispatch.DefaultDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class ServiceTest : PluginHost() {
    /**
     * commit() is used on this file throughout so each value is written before the service reads
     * it.
     */
    private val prefs = app.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE)

    private fun command(action: String?): VpnForegroundService {
        val service = Robolectric.buildService(VpnForegroundService::class.java).create().get()
        // A null action passes a null intent, which is what the system delivers when it restarts a
        // sticky service.
        service.onStartCommand(action?.let { Intent(app, VpnForegroundService::class.java).setAction(it) }, 0, 1)
        return service
    }

    private fun shown(service: VpnForegroundService) = shadowOf(service).lastForegroundNotification

    private fun title(service: VpnForegroundService) = shown(service)?.extras?.getString(Notification.EXTRA_TITLE)

    private fun tunnelUp() {
        ShadowVpnService.setPrepareResult(null)
        // Brings wg0 up through the backend alone, without the plugin, so the service finds a
        // running tunnel it did not start.
        GoBackend(app).setState(Tunnel.State.UP, WireGuardTunnel("wg0", null), Config.parse(CONFIG.byteInputStream()))
    }

    @Test
    fun connectingShowsADismissableNotificationOnTheVpnChannel() {
        val service = command("billion.group.wireguard_flutter.fg.CONNECTING")
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("vpn_control_v1"))
        assertEquals(71042, shadowOf(service).lastForegroundNotificationId)
        assertEquals("正在连接…", title(service))
        // A connecting notification lacks FLAG_ONGOING_EVENT, so the user can swipe it away; the
        // START one sets it.
        assertEquals(0, shown(service)!!.flags and Notification.FLAG_ONGOING_EVENT)
    }

    @Test
    fun startTitlesTheOngoingNotificationFromTheNode() {
        // Title fallback: node_name "Tokyo" gives "已连接：Tokyo"; a name of one space counts as blank
        // and the id n1 is used; with both gone the title falls back to VPN.
        prefs.edit().putString("node_name", "Tokyo").putString("node_id", "n1").commit()
        val service = command("billion.group.wireguard_flutter.fg.START")
        assertEquals("已连接：Tokyo", title(service))
        assertEquals("断开", shown(service)!!.actions.single().title)
        assertTrue(shown(service)!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        prefs.edit().putString("node_name", " ").commit()
        assertEquals("已连接：n1", title(command("billion.group.wireguard_flutter.fg.START")))
        prefs.edit().clear().commit()
        assertEquals("已连接：VPN", title(command("billion.group.wireguard_flutter.fg.START")))
    }

    @Test
    fun stopRemovesTheNotificationAndStops() {
        val service = command("billion.group.wireguard_flutter.fg.CONNECTING")
        // onStartCommand is called directly, so this intent needs no component; startId 2 follows
        // the first command's 1.
        service.onStartCommand(Intent("billion.group.wireguard_flutter.fg.STOP"), 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun restartWithoutIntentRestoresTheNotificationOnlyWhileATunnelRuns() {
        val idle = command(null)
        // With no tunnel running the restart stops itself without posting a notification, and does
        // so asynchronously.
        waitFor { shadowOf(idle).isStoppedBySelf }
        assertEquals(null, shown(idle))

        tunnelUp()
        // A tunnel up plus a unified_state of starting_vpn makes the restored notification show
        // the connecting title, and the service stays running.
        prefs.edit().putString("unified_state", "starting_vpn").commit()
        val restored = command(null)
        waitFor { shown(restored) != null }
        assertEquals("正在连接…", title(restored))
        assertFalse(shadowOf(restored).isStoppedBySelf)
    }

    @Test
    fun notificationDisconnectActionTakesTheVpnDown() {
        // The plugin is given consent, initialized and started first so a real tunnel and stored
        // session exist for the action to tear down.
        attachWithConsent()
        call("initialize", mapOf("localizedDescription" to "wg0"))
        start()
        val service = command("billion.group.wireguard_flutter.fg.START")
        shown(service)!!.actions.single().actionIntent.send()
        waitFor { running().isEmpty() && prefs.getString("unified_state", null) == "idle" }
        // Disconnecting also drops the stored wg_quick config, not just the tunnel.
        assertFalse(prefs.contains("wg_quick"))
    }

    @Test
    fun networkChangesSetTheFlagAndResyncTheStateAfterTheWindow() {
        tunnelUp()
        // single() fails unless exactly one network callback is registered.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(1))
        waitFor { plugin.networkRecovery!!.enabled }
        // The state is resynced only once the 3-second window has passed on the looper clock, so
        // the poll alone would time out.
        idleFor(3_000)
        waitFor { prefs.getString("unified_state", null) == "connected" }

        // Tunnels go down before onLost so the later resync reads idle rather than connected.
        takeTunnelsDown()
        callback.onLost(ShadowNetwork.newInstance(1))
        waitFor { !plugin.networkRecovery!!.enabled }
        idleFor(3_000)
        waitFor { prefs.getString("unified_state", null) == "idle" }
    }

    @Test
    fun defaultDispatcherRunsBlocksOnWorkerThreads() {
        // Blocks run on the dispatcher's own threads, named with the vpn-worker- prefix, not on
        // the calling thread.
        assertTrue(runBlocking(DefaultDispatcher.INSTANCE) { Thread.currentThread().name }.startsWith("vpn-worker-"))
    }
}
