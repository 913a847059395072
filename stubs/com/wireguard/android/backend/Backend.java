// Stand-in for the WireGuard tunnel library's Backend (not served by the registries here).
package com.wireguard.android.backend;

import com.wireguard.config.Config;

import java.util.Set;

public interface Backend {
    Set<String> getRunningTunnelNames();

    Tunnel.State setState(Tunnel.State state, Tunnel tunnel, Config config) throws BackendException;
}
