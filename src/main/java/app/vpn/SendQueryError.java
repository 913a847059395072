package app.vpn;

/**
 * Reports under the name queryStatus with the exception message, which may be null.
 */
public final class SendQueryError extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;
    public final Exception $e;

    public SendQueryError(p1.l_2 methodChannelResult, Exception e, E1.d_2 continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
        this.$e = e;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((SendQueryError) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SendQueryError(this.$result, this.$e, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        this.$result.a("queryStatus", this.$e.getMessage(), null);
        return B1.m_2.a;
    }
}
