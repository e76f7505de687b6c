package com.renlalio.eji.tre;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for call message decode
 * for TRE remote function connections.
 */
public class TreCallMsgDecode extends MsgDecode
{
    protected TreTrace treTrace;

    /**
     * Constructor
     */
    public TreCallMsgDecode( Charset cs ) throws MsgException
    {
        super( cs );
    }

    /**
     * Set TRE trace object for message formatting
     * Call with null value to turn off message tracing
     */
    public void setTreTrace( TreTrace t )
    {
        treTrace = t;
    }

    /**
     * Method to decode the message header
     */
    public void decodeHeader() throws MsgException
    {
        super.decodeHeader();
        if ( ( decodeFixedInt( LENFIELD ) - LENFIELD ) != buffer.remaining() )
            throw new MsgException( TreErrorMessages.EJI_MSG_BAD_LENGTH, null );
        if ( decodeByte() != SEPARATOR )
            throw new MsgException( TreErrorMessages.EJI_MSG_MISSING_SEPARATOR, null );
    }
    /**
     * Signal end of message decode to MsgDecode superclass
     */
    public void decodeComplete() throws MsgException
    {
        super.decodeComplete();
    }

    /**
     * Method to decode an scalar parameter
     */
    public Object decodeScalarParam( int paramType ) throws TreChainedException
    {
        int type = decodeInteger();
        if ( ( ( type & TreCallMsg.TRE_NULLIND ) == 0 ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) && ( ( type & TreCallMsg.TRE_BASE_TYPE_MASK ) != paramType ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_UNEXPECTED_TYPE, new Object[]{ "scalar" } );
        return decodeScalarObject( type );
    }

    /**
     * Actual decode of single scalar object
     * done with the type already 'peeked' from
     * the input message
     */
    public Object decodeScalarObject( int type ) throws TreChainedException
    {
        Object decodeResult = null;

        if ( ( type & TreCallMsg.TRE_NULLIND ) == 0 )
        {
            if ( ( type & TreCallMsg.TRE_ARRAY ) != 0 )
            {
                decodeResult = decodeListObject( null, type );
            }
            else if ( ( type & TreCallMsg.TRE_HASH ) != 0 )
            {
                decodeResult = decodeMapObject( null, type );
            }
            else if ( ( type & TreCallMsg.TRE_BLOB ) == TreCallMsg.TRE_BLOB )
            {
                decodeResult = decodeBlob();
            }
            else if ( ( type & TreCallMsg.TRE_STRING ) == TreCallMsg.TRE_STRING )
            {
                decodeResult = decodeString();
            }
            else if ( ( type & TreCallMsg.TRE_LONG ) == TreCallMsg.TRE_LONG )
            {
                if ( useInteger )
                    decodeResult = new Integer( decodeInteger() );
                else
                    decodeResult = new Long( decodeLong() );
            }
            else if ( ( type & TreCallMsg.TRE_DOUBLE ) == TreCallMsg.TRE_DOUBLE )
            {
                decodeResult = new Double( decodeDouble() );
            }
            else if ( ( type & TreCallMsg.TRE_DATETIME ) == TreCallMsg.TRE_DATETIME )
            {
                decodeResult = decodeDate();
            }
        }
        if ( treTrace != null )
            treTrace.printDecodeValue( decodeResult );
        return decodeResult;
    }

    /**
     * Method to decode a string parameter
     */
    public String decodeStringParam() throws TreChainedException
    {
        return (String)decodeScalarParam( TreCallMsg.TRE_STRING );
    }

    /**
     * Method to decode an integer parameter
     */
    public Integer decodeIntegerParam() throws TreChainedException
    {
        return (Integer)decodeIntegerParam( true );
    }

    /**
     * Decode an integer parameter as an Integer when asInteger is set, else as a Long
     */
    private Object decodeIntegerParam( boolean asInteger ) throws TreChainedException
    {
        boolean setting = useInteger;
        useInteger = asInteger;
        try
        {
            return decodeScalarParam( TreCallMsg.TRE_LONG );
        }
        finally
        {
            useInteger = setting;
        }
    }

    /**
     * Method to decode an integer parameter returned as a long
     */
    public Long decodeLongParam() throws TreChainedException
    {
        return (Long)decodeIntegerParam( false );
    }

    /**
     * Method to decode a float parameter
     */
    public Double decodeDoubleParam() throws TreChainedException
    {
        return (Double)decodeScalarParam( TreCallMsg.TRE_DOUBLE );
    }

    /**
     * Method to decode a date parameter
     */
    public Date decodeDateParam() throws TreChainedException
    {
        return (Date)decodeScalarParam( TreCallMsg.TRE_DATETIME );
    }

    /**
     * Method to decode a blob parameter
     */
    public Blob decodeBlobParam() throws TreChainedException
    {
        return (Blob)decodeScalarParam( TreCallMsg.TRE_BLOB );
    }

    /**
     * Method to decode a parameter of unknown type
     */
    public Object decodeUnknownParam() throws TreChainedException
    {
        return decodeScalarParam( TreCallMsg.TRE_UNKNOWN );
    }

    /**
     * Method to decode a scalar object in a container
     */
    private Object decodeContainerObject( int paramType ) throws TreChainedException
    {
        Object decodeResult = null;
        int type = decodeInteger();

        if ( ( type & TreCallMsg.TRE_NULLIND ) == 0 )
        {
            if ( ( type & TreCallMsg.TRE_ARRAY ) == TreCallMsg.TRE_ARRAY )
            {
                if ( paramType != TreCallMsg.TRE_UNKNOWN )
                    throw new MsgException( TreErrorMessages.EJI_MSG_UNEXPECTED_TYPE, new Object[]{ "array" } );
                int size = decodeContainerSize();
                ArrayList result = new ArrayList( size );
                for ( int i = 0; i < size; i++ )
                {
                    Object o = decodeContainerObject( paramType );
                    result.add( o );
                }
                decodeResult = result;
            }
            else if ( ( type & TreCallMsg.TRE_HASH ) == TreCallMsg.TRE_HASH )
            {
                if ( paramType != TreCallMsg.TRE_UNKNOWN )
                    throw new MsgException( TreErrorMessages.EJI_MSG_UNEXPECTED_TYPE, new Object[]{ "hash" } );
                int size = decodeContainerSize();
                HashMap result = new HashMap( size );
                for ( int i = 0; i < size; i++ )
                {
                    String s = decodeString();
                    Object o = decodeContainerObject( paramType );
                    result.put( s, o );
                }
                decodeResult = result;
            }
            else
            {
                if ( ( paramType != TreCallMsg.TRE_UNKNOWN ) && ( ( type & TreCallMsg.TRE_BASE_TYPE_MASK ) != paramType ) )
                    throw new MsgException( TreErrorMessages.EJI_MSG_UNEXPECTED_TYPE, new Object[]{ "scalar" } );
                if ( ( type & TreCallMsg.TRE_BLOB ) == TreCallMsg.TRE_BLOB )
                {
                    decodeResult = decodeBlob();
                }
                else if ( ( type & TreCallMsg.TRE_STRING ) == TreCallMsg.TRE_STRING )
                {
                    decodeResult = decodeString();
                }
                else if ( ( type & TreCallMsg.TRE_LONG ) == TreCallMsg.TRE_LONG )
                {
                    if ( useInteger )
                        decodeResult = new Integer( decodeInteger() );
                    else
                        decodeResult = new Long( decodeLong() );
                }
                else if ( ( type & TreCallMsg.TRE_DOUBLE ) == TreCallMsg.TRE_DOUBLE )
                {
                    decodeResult = new Double( decodeDouble() );
                }
                else if ( ( type & TreCallMsg.TRE_DATETIME ) == TreCallMsg.TRE_DATETIME )
                {
                    decodeResult = decodeDate();
                }
            }
        }
        return decodeResult;
    }

    /**
     * Decode a container element count, which cannot exceed
     * the number of bytes left in the message
     */
    private int decodeContainerSize() throws TreChainedException
    {
        int size = decodeInteger();
        if ( ( size < 0 ) || ( size > buffer.remaining() ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_BAD_LENGTH, null );
        return size;
    }

    /**
     * Method to decode a list parameter
     */
    public List decodeListParam( List outList, int paramType ) throws TreChainedException
    {
        int type = decodeInteger();
        if ( ( ( type & TreCallMsg.TRE_NULLIND ) == 0 ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) && ( ( type & TreCallMsg.TRE_BASE_TYPE_MASK ) != paramType ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_INVALID_BASE_TYPE, new Object[]{ "array" } );

        return decodeListObject( outList, type );
    }

    /**
     * Actual decode of list or arraylist object from TRE
     */
    public List decodeListObject( List outList, int type ) throws TreChainedException
    {
        List decodeResult = null;
        if ( outList != null )
            outList.clear();
        if ( ( type & TreCallMsg.TRE_NULLIND ) == 0 )
        {
            if ( ( type & TreCallMsg.TRE_ARRAY ) == 0 )
                throw new MsgException( TreErrorMessages.EJI_MSG_NOT_OBJECT, new Object[]{ "array" } );
            decodeResult = outList;
            int size = decodeContainerSize();
            if ( decodeResult == null )
                decodeResult = new ArrayList( size );
            else if ( decodeResult instanceof ArrayList )
                ( (ArrayList)decodeResult ).ensureCapacity( size );
            int containerType = ( type & TreCallMsg.TRE_BASE_TYPE_MASK );
            for ( int i = 0; i < size; i++ )
            {
                Object o = decodeContainerObject( containerType );
                decodeResult.add( o );
            }
        }
        if ( treTrace != null )
            treTrace.printDecodeValue( decodeResult );
        return decodeResult;
    }

    /**
     * Method to decode a list of string values
     */
    public List decodeStringList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, TreCallMsg.TRE_STRING );
    }

    /**
     * Method to decode a list of integer values
     */
    public List decodeIntegerList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, TreCallMsg.TRE_LONG );
    }

    /**
     * Method to decode a list of float values
     */
    public List decodeDoubleList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, TreCallMsg.TRE_DOUBLE );
    }

    /**
     * Method to decode a list of date values
     */
    public List decodeDateList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, TreCallMsg.TRE_DATETIME );
    }

    /**
     * Method to decode a list of blob values
     */
    public List decodeBlobList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, TreCallMsg.TRE_BLOB );
    }

    /**
     * Method to decode a list of values of unknown type
     */
    public List decodeUnknownList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, TreCallMsg.TRE_UNKNOWN );
    }

    /**
     * Method to decode a map parameter
     */
    public Map decodeMapParam( Map outMap, int paramType ) throws TreChainedException
    {
        int type = decodeInteger();
        if ( ( ( type & TreCallMsg.TRE_NULLIND ) == 0 ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) && ( ( type & TreCallMsg.TRE_BASE_TYPE_MASK ) != paramType ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_INVALID_BASE_TYPE, new Object[]{ "hash" } );
        return decodeMapObject( outMap, type );
    }

    /**
     * Actual decode of map or hash object from TRE
     */
    public Map decodeMapObject( Map outMap, int type ) throws TreChainedException
    {
        Map decodeResult = null;
        if ( outMap != null )
            outMap.clear();

        if ( ( type & TreCallMsg.TRE_NULLIND ) == 0 )
        {
            if ( ( type & TreCallMsg.TRE_HASH ) == 0 )
                throw new MsgException( TreErrorMessages.EJI_MSG_NOT_OBJECT, new Object[]{ "hash" } );
            decodeResult = outMap;
            int size = decodeContainerSize();
            if ( decodeResult == null )
                decodeResult = new HashMap( size );
            int containerType = ( type & TreCallMsg.TRE_BASE_TYPE_MASK );
            for ( int i = 0; i < size; i++ )
            {
                String strValue = decodeString();
                Object o = decodeContainerObject( containerType );
                decodeResult.put( strValue, o );
            }
        }
        if ( treTrace != null )
            treTrace.printDecodeValue( decodeResult );
        return decodeResult;
    }

    /**
     * Method to decode a map of string values keyed by strings
     */
    public Map decodeStringMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, TreCallMsg.TRE_STRING );
    }

    /**
     * Method to decode a map of integer values keyed by strings
     */
    public Map decodeIntegerMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, TreCallMsg.TRE_LONG );

    }
    /**
     * Method to decode a map of float values keyed by strings
     */
    public Map decodeDoubleMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, TreCallMsg.TRE_DOUBLE );
    }

    /**
     * Method to decode a map of date values keyed by strings
     */
    public Map decodeDateMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, TreCallMsg.TRE_DATETIME );
    }

    /**
     * Method to decode a map of blob values keyed by strings
     */
    public Map decodeBlobMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, TreCallMsg.TRE_BLOB );
    }

    /**
     * Method to decode a map of values of unknown type keyed by strings
     */
    public Map decodeUnknownMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, TreCallMsg.TRE_UNKNOWN );
    }

    /**
     * Select whether integer values are decoded as Integer instead of Long
     */
    public void decodeUseInteger( boolean b )
    {
        useInteger = b;
    }
    public void setUseInteger( boolean b )
    {
        useInteger = b;
    }
    public boolean isUseInteger()
    {
        return useInteger;
    }

    //member variables
    private boolean useInteger = false;
}
