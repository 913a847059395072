/*
 * Robolectric base for plugin tests that plays the Flutter engine's part: each test gets a fresh
 * messenger, the plugin attached to it with the application context, and an activity binding it
 * may attach. call sends one method call on the control channel and spins the main looper until
 * the Reply records an outcome, so a test reads the answer in line. Tunnels run in GoBackend's
 * process-wide set, and the session sits in the application's storage that session() reads, so
 * tests look at both rather than at the plugin. After each test every running tunnel is taken down
 * so the next one starts with none.
 */
package app.vpn

import android.app.Activity
import android.os.Looper
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import session.readVpnSession

/** The engine's side for a test: the plugin attached to a messenger, calls that wait for their reply. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHost {
    /**
     * JUnit builds a new instance for each test method, so all of these fields are rebuilt per
     * test.
     */
    val app = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    /**
     * Attached at construction so the channel handlers exist before any call; otherwise the
     * messenger answers notImplemented.
     */
    val plugin = WireguardFlutterPlugin().apply { onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger)) }
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val binding = ActivityPluginBinding(activity)
    val events = ArrayList<Any?>()
    /**
     * Collects whatever the plugin emits once a test subscribes this sink on an event channel.
     */
    val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events.add(event)
        }
    }

    /**
     * Whichever callback runs sets text, and call waits on text alone, so a call that never
     * answers times out; value keeps only a success result, and error keeps only its code.
     */
    class Reply : MethodChannel.Result {
        var text: String? = null
        var value: Any? = null

        override fun success(result: Any?) {
            value = result
            text = "success($result)"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            text = "error($errorCode)"
        }

        override fun notImplemented() {
            text = "notImplemented"
        }
    }

    fun call(method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        // The channel name must equal the one the plugin registers its handler under, or the reply
        // is notImplemented.
        messenger.invokeMethod("billion.group.wireguard_flutter/wgcontrol", method, arguments, reply)
        waitFor { reply.text != null }
        return reply
    }

    fun start(config: String = CONFIG) = call(
        "start",
        mapOf(
            "wgQuickConfig" to config, "nodeId" to "n1", "nodeName" to "Tokyo", "endpoint" to "vpn.example.invalid:51820",
            "wgPort" to 51820, "serverPublicKey" to "cGVlcg==", "clientAddress" to "10.8.0.2/32", "dns" to "10.8.0.1",
            "allowedIps" to "0.0.0.0/0",
        ),
    )

    /** The user has consented: the system no longer asks, and attaching the activity records it. */
    fun attachWithConsent() {
        // A null prepare result means consent is granted; without it the GoBackend stub refuses UP
        // with VPN_NOT_AUTHORIZED.
        ShadowVpnService.setPrepareResult(null)
        plugin.onAttachedToActivity(binding)
        waitFor { plugin.havePermission }
    }

    fun session() = readVpnSession(app)

    fun running() = GoBackend(app).runningTunnelNames

    /**
     * Advances the paused main looper's clock and runs the posts that fall due within millis, such
     * as a delayed resync.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until done: the plugin answers from the main looper and from worker threads. */
    fun waitFor(done: () -> Boolean) {
        // Each round drains the main looper before checking, then sleeps 10 ms for worker threads:
        // 500 rounds give roughly 5 seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** The running-tunnel set is process-wide, like the device it stands for. */
    @After
    fun takeTunnelsDown() {
        // Going DOWN needs no config, and running() returns a copy, so removing names while
        // iterating is fine.
        running().forEach { GoBackend(app).setState(Tunnel.State.DOWN, WireGuardTunnel(it, null), null) }
    }

    companion object {
        /**
         * Meets the Config stub's checks: an [Interface] with a PrivateKey and one [Peer] with a
         * PublicKey.
         */
        val CONFIG = "[Interface]\nPrivateKey = a2V5\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = cGVlcg==\nAllowedIPs = 0.0.0.0/0\n"
    }
}
