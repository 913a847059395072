// Stand-in for the WireGuard tunnel library's BackendException (not served by the registries here).
package com.wireguard.android.backend;

public final class BackendException extends Exception {
    public enum Reason { VPN_NOT_AUTHORIZED, TUNNEL_MISSING_CONFIG }

    private final Reason reason;
    public final int errorCode;

    public BackendException(Reason reason, int errorCode) {
        super(reason.name());
        this.reason = reason;
        this.errorCode = errorCode;
    }

    public Reason getReason() {
        return reason;
    }
}
