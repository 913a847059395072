package app.vpn;

import java.util.HashMap;

/**
 * Passes the same map object to d, so entries changed before this runs are included.
 */
public final class SendStateMap extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;
    public final HashMap $stateMap;

    public SendStateMap(p1.l_2 methodChannelResult, HashMap map, E1.d_2 continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
        this.$stateMap = map;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((SendStateMap) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SendStateMap(this.$result, this.$stateMap, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        this.$result.d(this.$stateMap);
        return B1.m_2.a;
    }
}
