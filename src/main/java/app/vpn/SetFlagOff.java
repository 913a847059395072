package app.vpn;

import tunnel.TunnelController;

/**
 * Calls TunnelController.setEnabled with false for the captured controller; every run through g
 * works on a fresh copy made by l.
 */
public final class SetFlagOff extends G1.h_2 implements M1.c_2 {
    public final TunnelController $controller;

    public SetFlagOff(TunnelController controller, E1.d_2 continuation) {
        super(2, continuation);
        this.$controller = controller;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        // Builds a copy bound to completion through l and runs its body at once.
        return ((SetFlagOff) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SetFlagOff(this.$controller, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        TunnelController.setEnabled(this.$controller, false);
        return B1.m_2.a;
    }
}
