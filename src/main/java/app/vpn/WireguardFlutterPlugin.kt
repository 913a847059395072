/*
 * Bridges a Flutter method channel and event channel to WireGuard tunnel control on Android, and
 * tracks the system VPN consent state. Method calls mostly launch coroutines on mainScope, on the
 * IO or main dispatcher, and hand them the channel result to answer. The consent result arrives
 * through onActivityResult, which updates havePermission and inFlight and writes an error code and
 * message to the "vpn_session_v1" preferences. buildBlockerMap combines the stored session error,
 * the system always-on VPN setting and the consent state into a blocker code for Flutter.
 * onAttachedToEngine must run before any other member that reads context or the channels, because
 * those are lateinit fields it assigns.
 */
package app.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import billion.group.wireguard_flutter.VpnForegroundService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.HashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import session.readVpnSession
import tunnel.TunnelController

class WireguardFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Time of the current consent request in epoch milliseconds; 0 means none is recorded, and
     * onActivityResult resets it to 0 after every VPN result.
     */
    @JvmField
    var permissionRequestTime: Long = 0L
    /**
     * Both channels are assigned in onAttachedToEngine; onDetachedFromEngine only clears their
     * handlers and never reassigns them.
     */
    lateinit var channel: MethodChannel
    lateinit var eventChannel: EventChannel
    lateinit var tunnelName: String
    var backend: Backend? = null
    /**
     * Result of the last consent dialog (true only for RESULT_OK); buildBlockerMap falls back to
     * it when no activity is attached.
     */
    @JvmField
    var havePermission = false
    /**
     * Application context set in onAttachedToEngine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Non-null only while an activity is attached; the attach and reattach callbacks set it, and
     * both detach callbacks clear it.
     */
    @JvmField
    var activity: Activity? = null
    var activityBinding: ActivityPluginBinding? = null
    /**
     * When true at activity attach, it is cleared and emitStatus("activity_after_init") runs once.
     */
    @JvmField
    var awaitingActivity: Boolean = false

    /**
     * Holds the prompt coroutine from the last emitStatus call, so that a new call can cancel it
     * first.
     */
    var promptJob: Job? = null

    /** 申请 VPN 权限时启动的看门狗协程；onActivityResult 未到达时由它重置 inFlight。 */
    @JvmField
    var consentJob: Job? = null
    var config: Config? = null
    lateinit var binding: FlutterPlugin.FlutterPluginBinding
    var networkRecovery: TunnelController? = null
    /**
     * Cleared by onActivityResult for the VPN request code, or by the watchdog after 12 s if no
     * result arrives.
     */
    @JvmField
    var inFlight = false
    val job = SupervisorJob()

    /** 在 Dispatchers.Main 上的协程作用域。 */
    @JvmField
    val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @JvmField
    val logTag = "SpeedCN"

    /** Completed with the backend by initBackendCoroutine; every call that needs it awaits it. */
    val backendReady = CompletableDeferred<Backend>()
    var tunnel: Tunnel? = null

    /**
     * Each branch either answers result at once or hands it to a coroutine that must reply;
     * unknown method names pass result to CancelEvents on the main dispatcher.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // A missing argument gives the string "null" here, because toString on a null Any?
                // returns "null".
                val localizedDescription = call.argument<Any>("localizedDescription").toString()
                mainScope.launch(Dispatchers.IO) { ConfigNameSetter(localizedDescription, this@WireguardFlutterPlugin, result, null).invoke(this, null) }
            }
            "start" -> {
                val wgQuickConfig = call.argument<Any>("wgQuickConfig").toString()
                val nodeId = call.argument<String>("nodeId")
                val nodeName = call.argument<String>("nodeName")
                val endpoint = call.argument<String>("endpoint")
                val wgPort = call.argument<Int>("wgPort")
                val serverPublicKey = call.argument<String>("serverPublicKey")
                val clientAddress = call.argument<String>("clientAddress")
                val dns = call.argument<String>("dns")
                val allowedIps = call.argument<String>("allowedIps")
                mainScope.launch(Dispatchers.IO) {
                    connectCoroutine(
                        this@WireguardFlutterPlugin,
                        wgQuickConfig,
                        nodeId,
                        nodeName,
                        endpoint,
                        wgPort,
                        serverPublicKey,
                        clientAddress,
                        dns,
                        allowedIps,
                        result,
                    )
                }
            }
            "stop" -> {
                // A missing reason defaults to "user_action" and a missing force flag defaults to
                // false.
                val stopReason = call.argument<String>("reason") ?: "user_action"
                val force = call.argument<Boolean>("force") ?: false
                Log.i(logTag, "method stop from Flutter reason=$stopReason force=$force tag=flutter_method_stop")
                Log.i(logTag, "disconnect(reason=$stopReason force=$force) from MethodChannel reason=disconnect_$stopReason")
                mainScope.launch(Dispatchers.IO) { disconnectCoroutine(this@WireguardFlutterPlugin, stopReason, force, result) }
            }
            "logLifecycle" -> {
                val event = call.argument<String>("event") ?: "unknown"
                Log.i(logTag, "Flutter lifecycle event=$event reason=flutter_app_lifecycle")
                result.success(null)
            }
            "checkPermission" -> {
                refreshVpnConsent()
                result.success(null)
            }
            "queryNotificationPermission" -> {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so
                // older versions report "not_applicable" instead of checking.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    result.success("not_applicable")
                } else {
                    val granted = context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    result.success(if (granted) "granted" else "denied")
                }
            }
            "queryVpnPermissionBlocker" -> {
                // The map is built on the main dispatcher because it reads activity and may call
                // VpnService.prepare with it.
                mainScope.launch(Dispatchers.Main) {
                    result.success(buildBlockerMap())
                }
            }
            "stage" -> {
                // Returns the shared companion value synchronously; it is "no_connection" until
                // something assigns it.
                result.success(currentStage)
            }
            "queryStatus" -> {
                mainScope.launch(Dispatchers.IO) { queryStatusCoroutine(this@WireguardFlutterPlugin, result) }
            }
            "refresh" -> {
                mainScope.launch(Dispatchers.IO) { resyncStateCoroutine(this@WireguardFlutterPlugin, result) }
            }
            "openVpnSettings" -> {
                mainScope.launch(Dispatchers.Main) {
                    openVpnSettings(result)
                }
            }
            else -> mainScope.launch(Dispatchers.Main) { CancelEvents(result, null).invoke(this, null) }
        }
    }

    /**
     * Blockers are checked in a fixed priority: a stored fast dismiss, then another app set as
     * always-on, then this app set as always-on without consent, then plain missing consent;
     * otherwise both fields are null. For example, always_on_vpn_app naming another package gives
     * always_on_other_vpn even when consent is granted.
     */
    fun buildBlockerMap(): HashMap<String, Any?> {
        // A SecurityException on reading the secure setting gives null, and null skips both
        // always-on branches.
        val alwaysOnApp = try {
            Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
        } catch (e: SecurityException) {
            Log.w(logTag, "readAlwaysOnVpnApp restricted reason=secure_settings_denied err=${e.message}")
            null
        }
        val self = context.packageName
        // With an attached activity, consent comes from VpnService.prepare; otherwise from the last consent result.
        val consentGranted = activity?.let { VpnService.prepare(it) == null } ?: havePermission
        // The stored result is only a hint when no activity allows the live check, which it never
        // overrides.
        val boundHint = activity == null && havePermission
        // True when the session's last_error_code equals the fast-dismiss code, the value
        // onActivityResult writes for a quick cancel; it takes precedence over every other
        // blocker.
        val fastDismiss = readVpnSession(context)["last_error_code"]?.toString() == "vpn_permission_fast_dismiss"

        return HashMap<String, Any?>().apply {
            put("always_on_vpn_app", alwaysOnApp)
            // With an activity attached, boundHint is false and only the live prepare check
            // counts; without one, both values equal havePermission.
            put("vpn_consent_granted", consentGranted || boundHint)

            if (fastDismiss) {
                put("blocker_code", "vpn_permission_fast_dismiss")
                put(
                    "blocker_message",
                    readVpnSession(context)["last_error_message"]?.toString(),
                )
            } else if (!alwaysOnApp.isNullOrBlank() && alwaysOnApp != self) {
                put(
                    "blocker_code",
                    "always_on_other_vpn",
                )
                put(
                    "blocker_message",
                    "系统已为「$alwaysOnApp」开启了「始终开启 VPN」，会拦截本应用的 VPN 授权。",
                )
            } else if (!alwaysOnApp.isNullOrBlank() && alwaysOnApp == self && !consentGranted && !boundHint) {
                put(
                    "blocker_code",
                    "always_on_stale_self",
                )
                put(
                    "blocker_message",
                    "系统仍记录着本应用的「始终开启 VPN」（常见于卸载重装后），",
                )
            } else if (!consentGranted && !boundHint) {
                put(
                    "blocker_code",
                    "vpn_consent_required",
                )
                put(
                    "blocker_message",
                    "需要完成系统 VPN 授权弹窗后才能连接。",
                )
            } else {
                put("blocker_code", null)
                put("blocker_message", null)
            }
        }
    }

    /**
     * any() stops at the first action that starts without throwing, so later candidates are tried
     * only after earlier ones fail; for example, a device with no VPN settings screen falls
     * through to wireless settings. result always receives a Boolean.
     */
    private fun openVpnSettings(result: MethodChannel.Result) {
        val candidates = listOf(
            "android.settings.VPN_SETTINGS",
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        val success = candidates.any { action ->
            try {
                val intent = Intent(action)
                // context is the application context, and starting an activity from outside an
                // activity requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.i(logTag, "openVpnSettings success action=$action reason=vpn_settings_opened")
                true
            } catch (e: Exception) {
                Log.w(logTag, "openVpnSettings failed action=$action err=${e.message} reason=settings_intent_failed")
                false
            }
        }
        if (!success) {
            Log.e(logTag, "openVpnSettings all intents failed reason=all_settings_intents_failed")
        }
        result.success(success)
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        // Detaches the listener from any earlier binding first, so a second attach without a
        // detach does not leave two registrations.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = activityPluginBinding
        activityPluginBinding.addActivityResultListener(this)
        activity = activityPluginBinding.activity
        mainScope.launch(Dispatchers.Main) { SyncVpnPermission(this@WireguardFlutterPlugin, "activity_attached", null).invoke(this, null) }
        if (awaitingActivity) {
            awaitingActivity = false
            emitStatus("activity_after_init")
        }
    }

    /**
     * For the VPN request code, the watchdog is stopped, inFlight is cleared and the consent
     * outcome is stored; a refusal is then classified into a session error code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == VPN_REQUEST_CODE) {
            // Cancelling the watchdog stops its 12 s timer from clearing inFlight later, for
            // example while a newer request is still pending.
            consentJob?.cancel(null)
            inFlight = false
            havePermission = resultCode == Activity.RESULT_OK
            Log.i(
                logTag,
                "onActivityResult VPN consent resultCode=$resultCode havePermission=$havePermission reason=vpn_permission_result",
            )
            if (havePermission) {
                // A granted result clears the stored error code and message.
                context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
                    .putString("last_error_code", null)
                    .putString("last_error_message", null)
                    .apply()
            } else {
                // -1 means no request time was recorded; it lies outside 0..800, so such a result
                // can never count as a fast dismiss.
                val elapsedMs = if (permissionRequestTime > 0) {
                    System.currentTimeMillis() - permissionRequestTime
                } else {
                    -1L
                }

                // Both bounds are inclusive. Example: a request at T cancelled at T+500 gives 500,
                // a fast dismiss; a cancel at T+1200 is checked against the blockers instead.
                val looksLikeFastDismiss =
                    resultCode == Activity.RESULT_CANCELED &&
                        elapsedMs in 0..800

                if (looksLikeFastDismiss) {
                    Log.e(
                        logTag,
                        "VPN permission fast dismiss elapsedMs=$elapsedMs " +
                            "reason=vpn_permission_fast_dismiss",
                    )

                    context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
                        .putString("last_error_code", "vpn_permission_fast_dismiss")
                        .putString(
                            "last_error_message",
                            "VPN 授权框一闪而过，常见于系统残留「始终开启 VPN」" +
                                "或与其它 VPN 冲突。请尝试：设置 → 还原网络设置，" +
                                "或联系客服协助排查。",
                        )
                        .apply()
                } else {
                    // Rebuilt here so that the always-on setting read at the moment of refusal
                    // decides the stored code.
                    val blocker = buildBlockerMap()
                    val blockerCode = blocker["blocker_code"]?.toString()
                    val blockerMessage = blocker["blocker_message"]?.toString()

                    if (
                        blockerCode == "always_on_other_vpn" ||
                        blockerCode == "always_on_stale_self"
                    ) {
                        Log.e(
                            logTag,
                            "VPN permission blocked: code=$blockerCode " +
                                "reason=$blockerCode",
                        )
                        context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
                            .putString("last_error_code", blockerCode)
                            .putString("last_error_message", blockerMessage)
                            .apply()
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        context.getSharedPreferences("vpn_session_v1", Context.MODE_PRIVATE).edit()
                            .putString("last_error_code", "vpn_permission_denied")
                            .putString(
                                "last_error_message",
                                blockerMessage ?: "未授予 VPN 权限，连接将无法完成。",
                            )
                            .apply()
                    }
                }
            }
            // 清除本次请求时间戳。
            permissionRequestTime = 0L
        }

        // Return true only if this was the VPN consent request handled by this plugin.
        return requestCode == VPN_REQUEST_CODE
    }

    /**
     * The tunnel is not stopped, and mainScope is not cancelled, so coroutines already launched
     * keep running after the engine detaches.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val pid = android.os.Process.myPid()
        Log.i(
            logTag,
            "onDetachedFromEngine pid=$pid 仅解绑 Channel；不调用 disconnect（VPN 由 Service 维持） reason=engine_detach_no_vpn_stop",
        )
        networkRecovery?.unregister()
        networkRecovery = null
        this.channel.setMethodCallHandler(null)
        this.eventChannel.setStreamHandler(null)
    }

    /**
     * Same rebinding as onAttachedToActivity, but awaitingActivity is not checked here.
     */
    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = activityPluginBinding
        activityPluginBinding.addActivityResultListener(this)
        activity = activityPluginBinding.activity
        mainScope.launch(Dispatchers.Main) { SyncVpnPermission(this@WireguardFlutterPlugin, "activity_reattached", null).invoke(this, null) }
    }

    /**
     * Clearing activity makes buildBlockerMap use havePermission until an activity is attached
     * again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    /**
     * context is assigned before the backend coroutine and TunnelController can read it, and the
     * method handler is installed last, so no call arrives before then.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = flutterPluginBinding.binaryMessenger
        channel = MethodChannel(messenger, "billion.group.wireguard_flutter/wgcontrol")
        eventChannel = EventChannel(messenger, "billion.group.wireguard_flutter/wgstage")
        context = flutterPluginBinding.applicationContext
        mainScope.launch(Dispatchers.IO) { initBackendCoroutine(this@WireguardFlutterPlugin) }
        // Registered here and unregistered in onDetachedFromEngine; it receives the application
        // context and the plugin's mainScope.
        networkRecovery = TunnelController(context.applicationContext, mainScope).apply {
            register()
        }
        channel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(VpnDisconnectHelper.INSTANCE)
    }

    /** Records each tunnel state change on the main dispatcher. */
    fun onTunnelStateChange(state: Tunnel.State) {
        mainScope.launch(Dispatchers.Main) { TunnelStateChange(this@WireguardFlutterPlugin, state, null).invoke(this, null) }
    }

    /**
     * Only launches the request; checkPermission replies null without waiting for it to finish.
     */
    fun refreshVpnConsent() {
        mainScope.launch(Dispatchers.Main) { VpnPermissionRequest(this@WireguardFlutterPlugin, null).invoke(this, null) }
    }

    /**
     * Cancels the earlier prompt coroutine first, so a new call replaces the one started by the
     * previous call.
     */
    fun emitStatus(reason: String) {
        promptJob?.cancel(null)
        promptJob = mainScope.launch(Dispatchers.Main) { permissionPromptCoroutine(this@WireguardFlutterPlugin, reason) }
    }

    companion object {
        @Volatile
        @JvmField
        var eventSink: EventChannel.EventSink? = null

        /**
         * Static, so it is shared by every plugin instance in the process; the "stage" method
         * returns it as is.
         */
        @JvmField
        var currentStage: String = "no_connection"

        /**
         * Matched in onActivityResult; results with any other request code are left for other
         * listeners.
         */
        const val VPN_REQUEST_CODE = 10014

        @JvmStatic
        fun postStage(plugin: WireguardFlutterPlugin, result: MethodChannel.Result?, reason: String) {
            plugin.mainScope.launch(Dispatchers.Main) {
                SendStatusEvent(result, reason, null).invoke(this, null)
            }
        }

        /**
         * True if any network has VPN transport, including one set up by another app; a network
         * whose capabilities are null counts as no VPN.
         */
        fun hasActiveVpn(plugin: WireguardFlutterPlugin): Boolean {
            val connectivityManager = plugin.context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            return connectivityManager.allNetworks.any { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }

        /**
         * 构建并启动前台服务
         */
        @JvmStatic
        @JvmName("startVpn")
        suspend fun WireguardFlutterPlugin.startForegroundService(ctx: Context) {
            try {
                val intent = Intent(ctx, VpnForegroundService::class.java).apply {
                    action = "billion.group.wireguard_flutter.fg.CONNECTING"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
                Log.i(logTag, "foreground service start (connecting) ok reason=primary_service_start")
            } catch (e: Exception) {
                Log.w(logTag, "fallback_retry_service_start_once err=${e.message} reason=fallback_retry_service_start_once")
                kotlinx.coroutines.delay(400)
                val retryIntent = Intent(ctx, VpnForegroundService::class.java).apply {
                    action = "billion.group.wireguard_flutter.fg.CONNECTING"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(retryIntent)
                } else {
                    ctx.startService(retryIntent)
                }
                Log.i(logTag, "foreground service start retry ok reason=fallback_retry_service_start_once_ok")
            }
        }
    }

}
