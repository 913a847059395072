// The start. A Flutter app loads this plugin through the engine; here the engine's part is done by hand under
// Robolectric: attach the plugin and an activity, listen on wgstage, send the calls on wgcontrol, print it all.
package example

import android.app.Activity
import android.os.Looper
import app.vpn.WireguardFlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The Robolectric runner supplies the application, the activities and the shadow classes that the
 * plugin's calls need, so this runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * The messenger sits between this host and the plugin: call sends on it, and the wgstage
     * listener is registered on it.
     */
    private val messenger = BinaryMessenger()
    /**
     * Every wgstage event, in order of arrival; run ends once at least one has come.
     */
    private val events = ArrayList<Any?>()

    @Test
    fun run() {
        val plugin = WireguardFlutterPlugin()
        // The engine attach comes before any call, since the plugin's handlers on this messenger
        // come from that attach.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        // setup() drives the activity through its lifecycle to resumed, so the plugin can start
        // the consent dialog from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(binding)
        messenger.listen("billion.group.wireguard_flutter/wgstage", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                println("event  wgstage: $event")
                events.add(event)
            }
        })
        call("initialize", mapOf("localizedDescription" to "wg0"))
        call("checkPermission")
        // The system's consent dialog was started for a result; the user allows it and the engine hands it back.
        val consent = shadowOf(activity).nextStartedActivityForResult
        println("dialog VPN consent requested (request code ${consent.requestCode}); the user allows it")
        // A null prepare result makes VpnService.prepare report that nothing is left to ask,
        // matching the user's consent, so the start below can reach the backend.
        ShadowVpnService.setPrepareResult(null)
        // onActivityResult returns whether a registered listener took the request code; true means
        // the plugin's listener handled the consent result.
        println("result onActivityResult handled: ${binding.onActivityResult(consent.requestCode, Activity.RESULT_OK, null)}")
        // start carries the wg-quick text together with the node fields that the plugin saves to
        // vpn_session_v1 on connect.
        call(
            "start",
            mapOf(
                "wgQuickConfig" to CONFIG, "nodeId" to "node-1", "nodeName" to "Example node",
                "endpoint" to "vpn.example.invalid:51820", "wgPort" to 51820, "serverPublicKey" to PEER_KEY,
                "clientAddress" to "10.8.0.2/32", "dns" to "10.8.0.1", "allowedIps" to "0.0.0.0/0",
            ),
        )
        call("stage")
        call("queryStatus")
        call("stop", mapOf("reason" to "user_action"))
        // The stage event is posted through the main looper, so the looper keeps idling until the
        // stop's event arrives.
        waitFor { events.isNotEmpty() }
    }

    /**
     * Each call waits for its reply before returning, so the methods reach the plugin strictly one
     * after another.
     */
    private fun call(method: String, arguments: Map<String, Any?>? = null) {
        var reply: String? = null
        messenger.invokeMethod("billion.group.wireguard_flutter/wgcontrol", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = "success($result)"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error($errorCode, $errorMessage)"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        // The reply may come from a coroutine on another thread; waiting here keeps each call's
        // output ahead of the next call.
        waitFor { reply != null }
        println("reply  $method: $reply")
    }

    /** The plugin answers from coroutines on the main looper and on worker threads: run the looper until done. */
    private fun waitFor(done: () -> Boolean) {
        // 1000 rounds with a 10 ms sleep bound the wait to about 10 s; the loop returns as soon as
        // done is true.
        repeat(1000) {
            // idle runs every task now due on the main looper, including those posted from worker
            // threads since the last round.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        // A timeout only prints, and the caller carries on, so a call with no answer prints a null
        // reply.
        println("(no answer within 10 s)")
    }

    companion object {
        /**
         * PEER_KEY goes into CONFIG's Peer section and is also sent as serverPublicKey, so both
         * carry the same key.
         */
        const val PEER_KEY = "cGVlci1wdWJsaWMta2V5LWZvci10aGUtZXhhbXBsZSE="
        /**
         * trimIndent strips the common leading whitespace, so each config line starts at column 0
         * as wg-quick text.
         */
        val CONFIG = """
            [Interface]
            PrivateKey = Y2xpZW50LXByaXZhdGUta2V5LWZvci10aGUtZXhhbXBsZQ==
            Address = 10.8.0.2/32
            DNS = 10.8.0.1

            [Peer]
            PublicKey = $PEER_KEY
            Endpoint = vpn.example.invalid:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
    }
}
