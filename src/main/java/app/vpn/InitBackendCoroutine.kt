package app.vpn

import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend

suspend fun initBackendCoroutine(plugin: WireguardFlutterPlugin) {
    try {
        // An existing backend is reused; one is built only on the first call.
        if (plugin.backend == null) plugin.backend = GoBackend(plugin.context)
        val backend = plugin.backend as Backend
        // This releases every coroutine awaiting the backend; if an exception occurs first, they
        // are released with it and answer with an error.
        plugin.backendReady.complete(backend)
    } catch (e: Throwable) {
        Log.e(plugin.logTag, Log.getStackTraceString(e))
        plugin.backendReady.completeExceptionally(Exception(e.message, e))
    }
}
