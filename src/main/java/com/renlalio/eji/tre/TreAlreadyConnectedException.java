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
        super(TreErrorMessages.EJI_ALREADY_CONNECTED, (Object[]) null);
    }


    public TreAlreadyConnectedException(int msg, Object[] args, Throwable cause)
    {
        super(msg, args, cause);
    }
}
