// Stand-in for the Flutter engine's channel API (the host that loads this plugin; not served by any registry here).
// Plain routing: a channel registers its handler with its messenger under the channel's name, and the host side
// delivers method calls and event subscriptions by that name.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Host side: delivers a call to the channel's handler; a channel without one answers not implemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as MethodChannel.MethodCallHandler?
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Host side: subscribes a sink to the channel's stream, or cancels the subscription when sink is null. */
    fun listen(channel: String, sink: EventChannel.EventSink?) {
        val handler = handlers[channel] as EventChannel.StreamHandler? ?: return
        if (sink == null) handler.onCancel(null) else handler.onListen(null, sink)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
