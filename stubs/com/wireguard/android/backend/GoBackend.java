// Stand-in for the WireGuard tunnel library's GoBackend, which drives the VPN interface (a device; not served
// here). It keeps what the device would: one process-wide set of running tunnel names, seen by every GoBackend.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoBackend implements Backend {
    private static final Set<String> RUNNING = new LinkedHashSet<>();
    private final Context context;

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        synchronized (RUNNING) {
            return new LinkedHashSet<>(RUNNING);
        }
    }

    /** Brings the tunnel up (it needs a config and VPN consent) or down; the tunnel hears of each change. */
    @Override
    public Tunnel.State setState(Tunnel.State state, Tunnel tunnel, Config config) throws BackendException {
        String name = tunnel.getName();
        synchronized (RUNNING) {
            boolean up = RUNNING.contains(name);
            if (state == Tunnel.State.TOGGLE) {
                state = up ? Tunnel.State.DOWN : Tunnel.State.UP;
            }
            if (up == (state == Tunnel.State.UP)) {
                return state;
            }
            if (state == Tunnel.State.UP) {
                if (config == null) {
                    throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG, 2);
                }
                if (VpnService.prepare(context) != null) {
                    throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED, 1);
                }
                RUNNING.add(name);
            } else {
                RUNNING.remove(name);
            }
        }
        tunnel.onStateChange(state);
        return state;
    }
}
