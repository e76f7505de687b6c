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
 *
 * Type codes: 0x100 null flag, 0x40 list flag, 0x80 map flag,
 * 0x1f base type mask (1 integer, 2 float, 4 string, 8 date,
 * 9 blob, 16 unknown).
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
        if ( ( decodeFixedInt( 8 ) - 8 ) != buffer.remaining() )
            throw new MsgException( TreErrorMessages.EJI_MSG_BAD_LENGTH, null );
        if ( decodeByte() != 0 )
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
        Object decodeResult = null;

        int type = decodeInteger();
        if ( ( ( type & 0x100 ) == 0 ) && ( paramType != 16 ) && ( ( type & 0x1f ) != paramType ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_UNEXPECTED_TYPE, new Object[]{ "scalar" } );
        decodeResult = decodeScalarObject( type );

        return decodeResult;
    }

    /**
     * Actual decode of single scalar object
     * done with the type already 'peeked' from
     * the input message
     */
    public Object decodeScalarObject( int type ) throws TreChainedException
    {
        Object decodeResult = null;

        if ( ( type & 0x100 ) == 0 )
        {
            if ( ( type & 0x40 ) != 0 )
            {
                decodeResult = decodeListObject( null, type );
            }
            else if ( ( type & 0x80 ) != 0 )
            {
                decodeResult = decodeMapObject( null, type );
            }
            else if ( ( type & 9 ) == 9 )
            {
                decodeResult = decodeBlob();
            }
            else if ( ( type & 4 ) == 4 )
            {
                decodeResult = decodeString();
            }
            else if ( ( type & 1 ) == 1 )
            {
                if ( useInteger )
                    decodeResult = new Integer( decodeInteger() );
                else
                    decodeResult = new Long( decodeLong() );
            }
            else if ( ( type & 2 ) == 2 )
            {
                decodeResult = new Double( decodeDouble() );
            }
            else if ( ( type & 8 ) == 8 )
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
        return (String)decodeScalarParam( 4 );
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
            return decodeScalarParam( 1 );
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
        return (Double)decodeScalarParam( 2 );
    }

    /**
     * Method to decode a date parameter
     */
    public Date decodeDateParam() throws TreChainedException
    {
        return (Date)decodeScalarParam( 8 );
    }

    /**
     * Method to decode a blob parameter
     */
    public Blob decodeBlobParam() throws TreChainedException
    {
        return (Blob)decodeScalarParam( 9 );
    }

    /**
     * Method to decode a parameter of unknown type
     */
    public Object decodeUnknownParam() throws TreChainedException
    {
        return decodeScalarParam( 16 );
    }

    /**
     * Method to decode a scalar object in a container
     */
    private Object decodeContainerObject( int paramType ) throws TreChainedException
    {
        Object decodeResult = null;
        int type = decodeInteger();

        if ( ( type & 0x100 ) == 0 )
        {
            if ( ( type & 0x40 ) == 0x40 )
            {
                if ( paramType != 16 )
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
            else if ( ( type & 0x80 ) == 0x80 )
            {
                if ( paramType != 16 )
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
                if ( ( paramType != 16 ) && ( ( type & 0x1f ) != paramType ) )
                    throw new MsgException( TreErrorMessages.EJI_MSG_UNEXPECTED_TYPE, new Object[]{ "scalar" } );
                if ( ( type & 9 ) == 9 )
                {
                    decodeResult = decodeBlob();
                }
                else if ( ( type & 4 ) == 4 )
                {
                    decodeResult = decodeString();
                }
                else if ( ( type & 1 ) == 1 )
                {
                    if ( useInteger )
                        decodeResult = new Integer( decodeInteger() );
                    else
                        decodeResult = new Long( decodeLong() );
                }
                else if ( ( type & 2 ) == 2 )
                {
                    decodeResult = new Double( decodeDouble() );
                }
                else if ( ( type & 8 ) == 8 )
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
        List decodeResult = null;

        int type = decodeInteger();
        if ( ( ( type & 0x100 ) == 0 ) && ( paramType != 16 ) && ( ( type & 0x1f ) != paramType ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_INVALID_BASE_TYPE, new Object[]{ "array" } );

        decodeResult = decodeListObject( outList, type );

        return decodeResult;
    }

    /**
     * Actual decode of list or arraylist object from TRE
     */
    public List decodeListObject( List outList, int type ) throws TreChainedException
    {
        List decodeResult = null;
        if ( outList != null )
            outList.clear();
        if ( ( type & 0x100 ) == 0 )
        {
            if ( ( type & 0x40 ) == 0 )
                throw new MsgException( TreErrorMessages.EJI_MSG_NOT_OBJECT, new Object[]{ "array" } );
            decodeResult = outList;
            int size = decodeContainerSize();
            if ( decodeResult == null )
                decodeResult = new ArrayList( size );
            else if ( decodeResult instanceof ArrayList )
                ( (ArrayList)decodeResult ).ensureCapacity( size );
            int containerType = ( type & 0x1f );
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
        return decodeListParam( outList, 4 );
    }

    /**
     * Method to decode a list of integer values
     */
    public List decodeIntegerList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, 1 );
    }

    /**
     * Method to decode a list of float values
     */
    public List decodeDoubleList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, 2 );
    }

    /**
     * Method to decode a list of date values
     */
    public List decodeDateList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, 8 );
    }

    /**
     * Method to decode a list of blob values
     */
    public List decodeBlobList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, 9 );
    }

    /**
     * Method to decode a list of values of unknown type
     */
    public List decodeUnknownList( List outList ) throws TreChainedException
    {
        return decodeListParam( outList, 16 );
    }

    /**
     * Method to decode a map parameter
     */
    public Map decodeMapParam( Map outMap, int paramType ) throws TreChainedException
    {
        Map decodeResult = null;

        int type = decodeInteger();
        if ( ( ( type & 0x100 ) == 0 ) && ( paramType != 16 ) && ( ( type & 0x1f ) != paramType ) )
            throw new MsgException( TreErrorMessages.EJI_MSG_INVALID_BASE_TYPE, new Object[]{ "hash" } );
        decodeResult = decodeMapObject( outMap, type );
        return decodeResult;
    }

    /**
     * Actual decode of map or hash object from TRE
     */
    public Map decodeMapObject( Map outMap, int type ) throws TreChainedException
    {
        Map decodeResult = null;
        if ( outMap != null )
            outMap.clear();

        if ( ( type & 0x100 ) == 0 )
        {
            if ( ( type & 0x80 ) == 0 )
                throw new MsgException( TreErrorMessages.EJI_MSG_NOT_OBJECT, new Object[]{ "hash" } );
            decodeResult = outMap;
            int size = decodeContainerSize();
            if ( decodeResult == null )
                decodeResult = new HashMap( size );
            int containerType = ( type & 0x1f );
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
        return decodeMapParam( outMap, 4 );
    }

    /**
     * Method to decode a map of integer values keyed by strings
     */
    public Map decodeIntegerMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, 1 );

    }
    /**
     * Method to decode a map of float values keyed by strings
     */
    public Map decodeDoubleMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, 2 );
    }

    /**
     * Method to decode a map of date values keyed by strings
     */
    public Map decodeDateMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, 8 );
    }

    /**
     * Method to decode a map of blob values keyed by strings
     */
    public Map decodeBlobMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, 9 );
    }

    /**
     * Method to decode a map of values of unknown type keyed by strings
     */
    public Map decodeUnknownMap( Map outMap ) throws TreChainedException
    {
        return decodeMapParam( outMap, 16 );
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
