package app.vpn;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Shows the VPN consent dialog, or records that consent is already granted or must wait for an
 * activity.
 */
public final class VpnPermissionRequest extends G1.h_2 implements M1.c_2 {
    public final WireguardFlutterPlugin this$0;

    public VpnPermissionRequest(WireguardFlutterPlugin wireguardFlutterPlugin, E1.d_2 continuation) {
        super(2, continuation);
        this.this$0 = wireguardFlutterPlugin;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((VpnPermissionRequest) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new VpnPermissionRequest(this.this$0, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        WireguardFlutterPlugin wireguardFlutterPlugin = this.this$0;
        String logTag = wireguardFlutterPlugin.logTag;
        Activity activity = wireguardFlutterPlugin.activity;
        // No dialog can be shown without an activity; awaitingActivity marks the request as still
        // pending.
        if (activity == null) {
            wireguardFlutterPlugin.awaitingActivity = true;
            Log.w(logTag, "checkPermission: activity null reason=permission_deferred");
            return B1.m_2.a;
        }
        // prepare returns null once this app already holds VPN consent.
        Intent prepareIntent = android.net.VpnService.prepare(activity);
        if (prepareIntent == null) {
            wireguardFlutterPlugin.havePermission = true;
            wireguardFlutterPlugin.inFlight = false;
            // Granted consent ends the request, so inFlight is cleared and any stored consentJob
            // gets b(null).
            d3.f0_2 job = wireguardFlutterPlugin.consentJob;
            if (job != null) {
                job.b(null);
            }
            Log.i(logTag, "VPN prepare=null permission granted reason=permission_already_granted");
            return B1.m_2.a;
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
        d3.f0_2 job2 = wireguardFlutterPlugin.consentJob;
        if (job2 != null) {
            job2.b(null);
        }
        wireguardFlutterPlugin.consentJob = d3.x.i(wireguardFlutterPlugin.mainScope, null, new PermissionWatchdogJob(wireguardFlutterPlugin, null), 3);
        Log.i(logTag, "VPN permission dialog launched reason=permission_dialog_start");
        return B1.m_2.a;
    }
}
