package app.vpn;

/**
 * Replies through d with an empty string rather than null, unlike SendNullResult.
 */
public final class SendEmptyResult extends G1.h_2 implements M1.c_2 {
    public final p1.l_2 $result;

    public SendEmptyResult(p1.l_2 methodChannelResult, E1.d_2 continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((SendEmptyResult) l((E1.d_2) completion, (d3.v_2) scope)).o(B1.m_2.a);
    }

    @Override
    public final E1.d_2 l(E1.d_2 continuation, Object value) {
        return new SendEmptyResult(this.$result, continuation);
    }

    @Override
    public final Object o(Object result) {
        a.a_2.O(result);
        this.$result.d("");
        return B1.m_2.a;
    }
}
