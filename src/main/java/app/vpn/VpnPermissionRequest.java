package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Shows the VPN consent dialog, or records that consent is already granted or must wait for an
 * activity.
 */
public final class VpnPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WireguardFlutterPlugin this$0;

    public VpnPermissionRequest(WireguardFlutterPlugin wireguardFlutterPlugin, Continuation continuation) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((VpnPermissionRequest) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new VpnPermissionRequest(this.this$0, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        WireguardFlutterPlugin wireguardFlutterPlugin = this.this$0;
        String logTag = wireguardFlutterPlugin.logTag;
        Activity activity = wireguardFlutterPlugin.activity;
        // No dialog can be shown without an activity; awaitingActivity marks the request as still
        // pending.
        if (activity == null) {
            wireguardFlutterPlugin.awaitingActivity = true;
            Log.w(logTag, "checkPermission: activity null reason=permission_deferred");
            return Unit.INSTANCE;
        }
        // prepare returns null once this app already holds VPN consent.
        Intent prepareIntent = android.net.VpnService.prepare(activity);
        if (prepareIntent == null) {
            wireguardFlutterPlugin.havePermission = true;
            wireguardFlutterPlugin.inFlight = false;
            // Granted consent ends the request, so inFlight is cleared and any stored consentJob
            // is cancelled.
            Job job = wireguardFlutterPlugin.consentJob;
            if (job != null) {
                job.cancel(null);
            }
            Log.i(logTag, "VPN prepare=null permission granted reason=permission_already_granted");
            return Unit.INSTANCE;
        }
        wireguardFlutterPlugin.havePermission = false;
        // A request still marked in flight is treated as stale, so the dialog is always shown
        // again.
        if (wireguardFlutterPlugin.inFlight) {
            Log.w(logTag, "VPN permission inFlight stale; re-show dialog reason=permission_reshow");
            wireguardFlutterPlugin.inFlight = false;
        }
        wireguardFlutterPlugin.inFlight = true;
        // Wall clock milliseconds at launch.
        wireguardFlutterPlugin.permissionRequestTime = System.currentTimeMillis();
        activity.startActivityForResult(prepareIntent, 10014);
        // Replace any earlier consent job with a fresh one
        Job job2 = wireguardFlutterPlugin.consentJob;
        if (job2 != null) {
            job2.cancel(null);
        }
        wireguardFlutterPlugin.consentJob = BuildersKt.launch(wireguardFlutterPlugin.mainScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PermissionWatchdogJob(wireguardFlutterPlugin, null));
        Log.i(logTag, "VPN permission dialog launched reason=permission_dialog_start");
        return Unit.INSTANCE;
    }
}
