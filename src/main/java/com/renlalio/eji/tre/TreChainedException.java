package com.renlalio.eji.tre;

/**
 * Extension of exception class that allows
 * an error id to be associated with the exception,
 * and also allows exception chaining
 */
public class TreChainedException extends java.lang.Exception
{
    /**
     * C.tor takes an error number and message parameters
     * used to look up the message text
     */
    public TreChainedException( int errorNum, Object[] parms )
    {
        super( Messages.getInstance().getMessageText( errorNum, parms ) );
        errorId = errorNum;
    }

    /**
     * C.tor takes an error number, message parameters
     * and a cause to allow exception chaining
     */
    public TreChainedException( int errorNum, Object[] parms, Throwable t )
    {
        super( Messages.getInstance().getMessageText( errorNum, parms ), t );
        errorId = errorNum;
    }

    /**
     * C.tor takes an error number and an
     * explicitly specified text message
     */
    public TreChainedException( int errorNum, String mesg )
    {
        super( mesg );
        errorId = errorNum;
    }

    /**
     * C.tor takes an error number, an
     * explicitly specified text message and a cause
     */
    public TreChainedException( int errorNum, String mesg, Throwable t )
    {
        super( mesg, t );
        errorId = errorNum;
    }

    /**
     * Method to return the error ID associated with the exception
     */
    public int getErrorId()
    {
        return errorId;
    }

    /**
     * Override Object.toString() to return only the message
     */
    public String toString()
    {
        return getMessage();
    }

    //member variables
    private int errorId = 0;
}
