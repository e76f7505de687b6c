/*
 * Carries a message number and its insert values for a trace failure, with an optional chained
 * cause, up to TreChainedException.
 */
package com.renlalio.eji.tre;

public class TreTraceException
        extends TreChainedException {

    public TreTraceException(int msgNum,
            Object[] msgInserts) {
        super(msgNum, msgInserts);
    }

    public TreTraceException(int msgNum,
            Object[] msgInserts,
            Throwable throwable) {
        super(msgNum, msgInserts, throwable);
    }

}
