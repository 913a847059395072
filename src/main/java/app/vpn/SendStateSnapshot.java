package app.vpn;

import java.util.HashMap;

/**
 * The constructor takes the continuation first, unlike most of its siblings.
 */
public final class SendStateSnapshot extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;
    public final WireguardFlutterPlugin this$0;

    public SendStateSnapshot(E1.d_2 continuation, WireguardFlutterPlugin wireguardFlutterPlugin, p1.l_2 methodChannelResult) {
        super(2, continuation);
        this.$result = methodChannelResult;
        this.this$0 = wireguardFlutterPlugin;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((SendStateSnapshot) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SendStateSnapshot(continuation, this.this$0, this.$result);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        // Built when the body runs, not when this is created, so it reflects the plugin at that
        // moment.
        HashMap blockerMap = this.this$0.buildBlockerMap();
        this.$result.d(blockerMap);
        return B1.m_2.a;
    }
}
