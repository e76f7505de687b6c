/*
 * Builds outgoing call messages: encodeHeader reserves a length field of LENFIELD '0' bytes plus a
 * separator, then each parameter encoder appends an integer type word followed, unless the value
 * is null, by its payload, and encodeComplete fills in the length before passing control to the
 * MsgEncode superclass. Lists and maps are written as a type word, an element count and then each
 * element, with map elements preceded by their string key, through the recursive
 * encodeContainerObject. The header must come first, because the decoder reads the length field
 * and separator before any parameter. An optional TreTrace receives each top-level value before it
 * is written.
 */
package com.renlalio.eji.tre;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for call message encode
 * for TRE remote function connections.
 */
public class TreCallMsgEncode extends MsgEncode
{
    /**
     * When null, no tracing happens. Only top-level values reach it; elements written by
     * encodeContainerObject are never traced.
     */
    protected TreTrace treTrace;

    /**
     * Constructor
     */
    public TreCallMsgEncode( Charset cs )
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
     * Clear the message encode buffer
     * from the previous message
     */
    public void clear()
    {
        super.clear();
    }

    /**
     * Method to encode an outgoing message header
     * with a placeholder message length and a separator
     */
    public void encodeHeader() throws MsgException
    {
        super.encodeHeader();
        // The zero digits are a fixed-width placeholder, so parameters can be appended before the
        // total is known; encodeComplete overwrites them. The width must stay LENFIELD because
        // TreCallMsgDecode reads exactly LENFIELD bytes with decodeFixedInt.
        for ( int i = 0; i < LENFIELD; i++ )
            encodeByte( (byte)'0' );
        // The decoder's decodeHeader throws EJI_MSG_MISSING_SEPARATOR if the byte after the length
        // field is not this SEPARATOR.
        encodeByte( SEPARATOR );
    }

    /**
     * Signal end of message encode to MsgEncode superclass
     * (also fills in the message length in the header)
     */
    public void encodeComplete() throws MsgException
    {
        // This must run after the last parameter is encoded so that the length covers it. The
        // decoder throws EJI_MSG_BAD_LENGTH unless the length value minus LENFIELD equals the
        // number of bytes that follow the length field.
        encodeMessageLength( 0, LENFIELD );
        super.encodeComplete();
    }

    /**
     * Method to encode a string parameter
     */
    public void encodeStringParam( String param, boolean bExpand ) throws TreChainedException
    {
        // Tracing happens before the type word is written, so a value is traced even if the write
        // that follows fails.
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        // The type word combines the base type with TRE_VAR for the Variable forms and TRE_NULLIND
        // for null. A null string writes only this word, and the decoder then returns null without
        // reading a payload.
        encodeInteger( TreCallMsg.TRE_STRING | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
            encodeString( param );
    }
    public void encodeStringParam( String param ) throws TreChainedException
    {
        // The plain form leaves TRE_VAR clear and encodeStringVariable sets it; the flag changes
        // only the type word, never the payload.
        encodeStringParam( param, false );
    }
    public void encodeStringVariable( String param ) throws TreChainedException
    {
        encodeStringParam( param, true );
    }

    /**
     * Method to encode an integer parameter
     * with integer values or nulls
     */
    public void encodeIntegerParam( Number param, boolean bExpand ) throws TreChainedException
    {
        if ( param != null )
        {
            // Only Integer and Long pass. A Short, BigInteger or Double fails with
            // EJI_MSG_ENCODE_LONG before anything is traced or written.
            if ( !( ( ( param instanceof Integer ) || ( param instanceof Long ) ) ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENCODE_LONG, null );
        }
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        // Integer and Long share the TRE_LONG type word and differ only in the payload, which is
        // written with encodeInteger for Integer and with encodeLong for Long.
        encodeInteger( TreCallMsg.TRE_LONG | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
        {
            if ( param instanceof Integer )
                encodeInteger( ( (Integer)param ).intValue() );
            else
                encodeLong( ( (Long)param ).longValue() );
        }
    }
    public void encodeIntegerParam( Number param ) throws TreChainedException
    {
        encodeIntegerParam( param, false );
    }
    public void encodeIntegerVariable( Number param ) throws TreChainedException
    {
        encodeIntegerParam( param, true );
    }

    /**
     * Method to encode an float parameter
     * with float values or nulls
     */
    public void encodeDoubleParam( Double param, boolean bExpand ) throws TreChainedException
    {
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        encodeInteger( TreCallMsg.TRE_DOUBLE | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
            encodeDouble( param );
    }
    public void encodeDoubleParam( Double param ) throws TreChainedException
    {
        encodeDoubleParam( param, false );
    }
    public void encodeDoubleVariable( Double param ) throws TreChainedException
    {
        encodeDoubleParam( param, true );
    }

    /**
     * Method to encode an date parameter
     * with date values or nulls
     */
    public void encodeDateParam( Date param, boolean bExpand ) throws TreChainedException
    {
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        encodeInteger( TreCallMsg.TRE_DATETIME | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
            encodeDate( param );
    }
    public void encodeDateParam( Date param ) throws TreChainedException
    {
        encodeDateParam( param, false );
    }
    public void encodeDateVariable( Date param ) throws TreChainedException
    {
        encodeDateParam( param, true );
    }

    /**
     * Method to encode a blob parameter
     * with blob values or nulls
     */
    public void encodeBlobParam( Blob param, boolean bExpand ) throws TreChainedException
    {
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        encodeInteger( TreCallMsg.TRE_BLOB | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
            encodeBlob( param );
    }
    public void encodeBlobParam( Blob param ) throws TreChainedException
    {
        encodeBlobParam( param, false );
    }
    public void encodeBlobVariable( Blob param ) throws TreChainedException
    {
        encodeBlobParam( param, true );
    }

    /**
     * Method to encode a parameter of unknown type
     * fails if you pass anything but a String, Integer or Long
     * Double, Date or Blob,  
     */
    public void encodeUnknownParam( Object param, boolean bExpand ) throws TreChainedException
    {
        // Null carries no concrete type, so the word is TRE_NULLIND with TRE_UNKNOWN;
        // decodeScalarParam skips its base-type check whenever TRE_NULLIND is set.
        if ( param == null )
        {
            if ( treTrace != null )
                treTrace.printEncodeValue( param );
            encodeInteger( TreCallMsg.TRE_NULLIND | TreCallMsg.TRE_UNKNOWN | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) );
        }
        else if ( param instanceof String )
        {
            // Non-null values are handed to the typed encoders, so the type word names the
            // concrete type (for example TRE_STRING) rather than TRE_UNKNOWN, and those encoders
            // do the tracing.
            encodeStringParam( (String)param, bExpand );
        }
        else if ( param instanceof Integer )
        {
            encodeIntegerParam( (Integer)param, bExpand );
        }
        else if ( param instanceof Long )
        {
            encodeIntegerParam( (Long)param, bExpand );
        }
        else if ( param instanceof Double )
        {
            encodeDoubleParam( (Double)param, bExpand );
        }
        else if ( param instanceof Date )
        {
            encodeDateParam( (Date)param, bExpand );
        }
        else if ( param instanceof Blob )
        {
            // Blob is the last accepted type. Anything else, including List and Map, falls through
            // to EJI_MSG_INVALID_UNKNOWN with its class name, because collections are encoded only
            // by the list and map methods.
            encodeBlobParam( (Blob)param, bExpand );
        }
        else
            throw new MsgException( TreErrorMessages.EJI_MSG_INVALID_UNKNOWN, new Object[]{ param.getClass().getName() } );
    }
    public void encodeUnknownParam( Object param ) throws TreChainedException
    {
        encodeUnknownParam( param, false );
    }
    public void encodeUnknownVariable( Object param ) throws TreChainedException
    {
        encodeUnknownParam( param, true );
    }

    /**
     * Method to encode a scalar object in a container
     */
    private void encodeContainerObject( Object param, int paramType ) throws MsgException
    {
        // Element type words never carry TRE_VAR. A null element is tagged with the container's
        // own base type plus TRE_NULLIND, and the decoder's decodeContainerObject turns that back
        // into a null entry.
        if ( param == null )
        {
            encodeInteger( paramType | TreCallMsg.TRE_NULLIND );
        }
        else if ( param instanceof String )
        {
            // Each scalar branch accepts the element only when it matches the container's base
            // type or the container is TRE_UNKNOWN; an Integer inside a string list, for example,
            // throws EJI_MSG_ENC_UNEXPECTED_TYPE. The element's own word omits paramType, so each
            // element in an unknown container names its concrete type.
            if ( ( paramType != TreCallMsg.TRE_STRING ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "String" } );
            encodeInteger( TreCallMsg.TRE_STRING );
            encodeString( (String)param );
        }
        else if ( param instanceof Integer )
        {
            if ( ( paramType != TreCallMsg.TRE_LONG ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "Integer" } );
            encodeInteger( TreCallMsg.TRE_LONG );
            encodeInteger( ( (Integer)param ).intValue() );
        }
        else if ( param instanceof Long )
        {
            if ( ( paramType != TreCallMsg.TRE_LONG ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "Long" } );
            encodeInteger( TreCallMsg.TRE_LONG );
            encodeLong( ( (Long)param ).longValue() );
        }
        else if ( param instanceof Double )
        {
            if ( ( paramType != TreCallMsg.TRE_DOUBLE ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "String" } );
            encodeInteger( TreCallMsg.TRE_DOUBLE );
            encodeDouble( (Double)param );
        }
        else if ( param instanceof Date )
        {
            if ( ( paramType != TreCallMsg.TRE_DATETIME ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "String" } );
            encodeInteger( TreCallMsg.TRE_DATETIME );
            encodeDate( (Date)param );
        }
        else if ( param instanceof Blob )
        {
            if ( ( paramType != TreCallMsg.TRE_BLOB ) && ( paramType != TreCallMsg.TRE_UNKNOWN ) )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "String" } );
            encodeInteger( TreCallMsg.TRE_BLOB );
            encodeBlob( (Blob)param );
        }
        else if ( param instanceof List )
        {
            // Nested collections are allowed only in TRE_UNKNOWN containers. This matches the
            // decoder, which rejects an array or hash element unless the outer base type is
            // TRE_UNKNOWN.
            if ( paramType != TreCallMsg.TRE_UNKNOWN )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "List" } );
            List pList = (List)param;
            // list of unknown type
            encodeInteger( TreCallMsg.TRE_ARRAY | TreCallMsg.TRE_UNKNOWN );
            encodeInteger( pList.size() );
            for ( int i = 0; i < pList.size(); i++ )
            {
                encodeContainerObject( pList.get( i ), paramType );
            }
        }
        else if ( param instanceof Map )
        {
            if ( paramType != TreCallMsg.TRE_UNKNOWN )
                throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ "Map" } );
            Map pMap = (Map)param;
            // map of unknown type
            encodeInteger( TreCallMsg.TRE_HASH | TreCallMsg.TRE_UNKNOWN );
            encodeInteger( pMap.size() );
            // Each entry is written as its key through encodeString and then its value, in keySet
            // iteration order. The decoder rebuilds the entries into a HashMap, so that order is
            // not kept.
            for ( String strValue : (Set<String>)pMap.keySet() )
            {
                encodeString( strValue );
                encodeContainerObject( pMap.get( strValue ), paramType );
            }
        }
        else
            throw new MsgException( TreErrorMessages.EJI_MSG_ENC_UNEXPECTED_TYPE, new Object[]{ param.getClass().getName() } );
    }

    /**
     * Method to encode a list parameter
     */
    public void encodeListParam( List param, int paramType, boolean bExpand ) throws TreChainedException
    {
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        // For a null list only this word is written, with TRE_NULLIND set and no count. For
        // example, TRE_STRING with ["a", null] gives TRE_ARRAY|TRE_STRING, then 2, then TRE_STRING
        // and "a", then TRE_STRING|TRE_NULLIND.
        encodeInteger( TreCallMsg.TRE_ARRAY | paramType | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
        {
            // The count comes before the elements so that the decoder knows how many to read; its
            // decodeContainerSize rejects a count that is negative or larger than the bytes
            // remaining.
            encodeInteger( param.size() );
            for ( int i = 0; i < param.size(); i++ )
            {
                encodeContainerObject( param.get( i ), paramType );
            }
        }
    }
    /**
     * Each wrapper fixes the element base type that encodeContainerObject enforces. The Variable
     * forms differ only in setting TRE_VAR on the outer type word.
     */
    public void encodeStringListParam( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_STRING, false );
    }
    public void encodeStringListVariable( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_STRING, true );
    }
    public void encodeIntegerListParam( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_LONG, false );
    }
    public void encodeIntegerListVariable( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_LONG, true );
    }
    public void encodeDoubleListParam( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_DOUBLE, false );
    }
    public void encodeDoubleListVariable( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_DOUBLE, true );
    }
    public void encodeDateListParam( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_DATETIME, false );
    }
    public void encodeDateListVariable( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_DATETIME, true );
    }
    public void encodeBlobListParam( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_BLOB, false );
    }
    public void encodeBlobListVariable( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_BLOB, true );
    }
    public void encodeUnknownListParam( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_UNKNOWN, false );
    }
    public void encodeUnknownListVariable( List param ) throws TreChainedException
    {
        encodeListParam( param, TreCallMsg.TRE_UNKNOWN, true );
    }

    /**
     * Method to encode a map parameter
     */
    public void encodeMapParam( Map param, int paramType, boolean bExpand ) throws TreChainedException
    {
        if ( treTrace != null )
            treTrace.printEncodeValue( param );
        // The layout is the same as in encodeListParam, with TRE_HASH in place of TRE_ARRAY and
        // each element preceded by its string key.
        encodeInteger( TreCallMsg.TRE_HASH | paramType | ( ( bExpand ) ? TreCallMsg.TRE_VAR : 0 ) | ( ( param == null ) ? TreCallMsg.TRE_NULLIND : 0 ) );
        if ( param != null )
        {
            encodeInteger( param.size() );
            for ( String strValue : (Set<String>)param.keySet() )
            {
                encodeString( strValue );
                encodeContainerObject( param.get( strValue ), paramType );
            }
        }
    }
    /**
     * As with the list wrappers, these fix the value base type; keys are always written as
     * strings.
     */
    public void encodeStringMapParam( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_STRING, false );
    }
    public void encodeStringMapVariable( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_STRING, true );
    }
    public void encodeIntegerMapParam( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_LONG, false );
    }
    public void encodeIntegerMapVariable( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_LONG, true );
    }
    public void encodeDoubleMapParam( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_DOUBLE, false );
    }
    public void encodeDoubleMapVariable( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_DOUBLE, true );
    }
    public void encodeDateMapParam( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_DATETIME, false );
    }
    public void encodeDateMapVariable( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_DATETIME, true );
    }
    public void encodeBlobMapParam( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_BLOB, false );
    }
    public void encodeBlobMapVariable( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_BLOB, true );
    }
    public void encodeUnknownMapParam( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_UNKNOWN, false );
    }
    public void encodeUnknownMapVariable( Map param ) throws TreChainedException
    {
        encodeMapParam( param, TreCallMsg.TRE_UNKNOWN, true );
    }
}
