package app.vpn;

/**
 * Replies through d with null rather than an empty string, unlike SendEmptyResult.
 */
public final class SendNullResult extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;

    public SendNullResult(p1.l_2 methodChannelResult, E1.d_2 continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((SendNullResult) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SendNullResult(this.$result, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        this.$result.d(null);
        return B1.m_2.a;
    }
}
