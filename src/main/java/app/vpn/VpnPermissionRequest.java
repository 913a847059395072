/*
 * Coroutine body that checks VPN consent through VpnService.prepare and, when consent is missing,
 * opens the system consent dialog and starts a watchdog job. It shares mutable plugin fields:
 * activity, awaitingActivity, havePermission, inFlight, permissionRequestTime and consentJob.
 * Without an activity it only sets awaitingActivity and returns. With consent already given, it
 * marks permission as held and cancels any consent job. Otherwise it marks a request in flight,
 * records the time, launches the dialog and replaces consentJob.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class VpnPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin plugin;

    public VpnPermissionRequest(WireguardFlutterPlugin plugin, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((VpnPermissionRequest) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new VpnPermissionRequest(this.plugin, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Activity activity = plugin.activity;
        // prepare needs an activity, so without one the request is left pending and no field other
        // than awaitingActivity changes.
        if (activity == null) {
            plugin.awaitingActivity = true;
            Log.w(plugin.logTag, "checkPermission: activity null reason=permission_deferred");
            return Unit.INSTANCE;
        }
        // prepare returns null when this app already holds VPN consent, and otherwise returns an
        // Intent for the consent dialog.
        Intent prepareIntent = android.net.VpnService.prepare(activity);
        if (prepareIntent == null) {
            plugin.havePermission = true;
            plugin.inFlight = false;
            // Granted consent ends the request, so inFlight is cleared and any stored consentJob
            // is cancelled.
            Job job = plugin.consentJob;
            if (job != null) {
                job.cancel(null);
            }
            Log.i(plugin.logTag, "VPN prepare=null permission granted reason=permission_already_granted");
            return Unit.INSTANCE;
        }
        plugin.havePermission = false;
        // A request still marked in flight when a new dialog is needed counts as stale; the flag
        // is cleared, logged, and then set again below for this request.
        if (plugin.inFlight) {
            Log.w(plugin.logTag, "VPN permission inFlight stale; re-show dialog reason=permission_reshow");
            plugin.inFlight = false;
        }
        plugin.inFlight = true;
        // Records, in epoch milliseconds, when this dialog was launched.
        plugin.permissionRequestTime = System.currentTimeMillis();
        // The dialog's outcome comes back to the activity under VPN_REQUEST_CODE.
        activity.startActivityForResult(prepareIntent, WireguardFlutterPlugin.VPN_REQUEST_CODE);
        // Replace any earlier consent job with a fresh one
        Job job = plugin.consentJob;
        if (job != null) {
            job.cancel(null);
        }
        // launch with default start on mainScope schedules PermissionWatchdogJob; its Job is
        // stored so that a later request or a granted consent can cancel it.
        plugin.consentJob = BuildersKt.launch(plugin.mainScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PermissionWatchdogJob(plugin, null));
        Log.i(plugin.logTag, "VPN permission dialog launched reason=permission_dialog_start");
        return Unit.INSTANCE;
    }
}
