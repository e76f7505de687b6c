package com.renlalio.eji.tre;

/**
 * Exception raised when an object is already connected.
 */
public class TreAlreadyConnectedException extends TreChainedException
{
    /**
     * Constructor.
     */
    public TreAlreadyConnectedException()
    {
        super(12117, (Object[]) null);
    }


    public TreAlreadyConnectedException(int msg, Object[] args, Throwable cause)
    {
        super(msg, args, cause);
    }
}
