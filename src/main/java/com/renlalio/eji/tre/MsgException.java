/*
 * Reports failures while encoding or decoding TRE messages as an error code with its arguments and
 * an optional cause.
 */
package com.renlalio.eji.tre;

/**
 * Exception for TRE message specific errors.
 */
public class MsgException extends TreChainedException
{
    public MsgException(int msg, Object[] args)
    {
        super(msg, args);
    }


    public MsgException(int msg, Object[] args, Throwable cause)
    {
    	super(msg, args, cause);
    }
}
