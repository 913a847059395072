package app.vpn;

/**
 * Passes $method as the first argument to $result.a, with null for the other two.
 */
public final class SendStatusEvent extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;
    public final String $method;

    public SendStatusEvent(p1.l_2 result, String str, E1.d_2 continuation) {
        super(2, continuation);
        this.$result = result;
        this.$method = str;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((SendStatusEvent) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SendStatusEvent(this.$result, this.$method, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        this.$result.a(this.$method, null, null);
        return B1.m_2.a;
    }
}
