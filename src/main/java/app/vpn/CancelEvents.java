package app.vpn;

/**
 * Only calls b on the captured $result; no value or message is passed.
 */
public final class CancelEvents extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;

    public CancelEvents(p1.l_2 methodChannelResult, E1.d_2 continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((CancelEvents) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new CancelEvents(this.$result, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        this.$result.b();
        return B1.m_2.a;
    }
}
