// Stand-in for the WireGuard tunnel library's Tunnel (not served by the registries here).
package com.wireguard.android.backend;

import java.util.regex.Pattern;

public interface Tunnel {
    /** A tunnel name becomes a network interface name: at most 15 characters, no spaces or slashes. */
    Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}");

    String getName();

    void onStateChange(State newState);

    enum State { DOWN, TOGGLE, UP }
}
