package com.renlalio.eji.tre;

/**
 * Constants that are used when setting parameter values of TRE calls.
 * The type constants can be combined.
 */
public class TreCallMsg
{
    /**
     * Long
     */
    public static final int TRE_LONG = 1;

    /**
     * Double
     */
    public static final int TRE_DOUBLE  = 2;

    /**
     * String
     */
    public static final int TRE_STRING  = 4; 

    /**
     * Date/time
     */
    public static final int TRE_DATETIME = 8; 

    /**
     * Blob
     */
    public static final int TRE_BLOB = 9; 

    /**
     * Unknown type
     */
    public static final int TRE_UNKNOWN = 16;

    /**
     * Variable length
     */
    public static final int TRE_VAR = 32;

    /**
     * Array parameter.
     */
    public static final int TRE_ARRAY = 64;

    /**
     * Hash parameter.
     */
    public static final int TRE_HASH = 128;

    /**
     * Is null
     */
    public static final int TRE_NULLIND = 256; 

    /**
     * A constant
     */
    public static final int TRE_CONSTANT = 512;

    /**
     * A bitmask for masking out all but the base type.
     * This should be used:  (parmType & TRE_BASE_TYPE_MASK).
     */
    public static final int TRE_BASE_TYPE_MASK = 31;

    /***************************************************************
     *  The following define the length of parameters, eg a string 
     *  will have a length parameter of LENGTH_LEN bytes beginning at offset
     *  LENGTH_OFFSET
     **************************************************************/
    /**
     * Offset to the ASCII-encoded length for strings.
     */
    public static final int LENGTH_OFFSET = 0;

    /**
     * Length of the ASCII-encoded string-length value for strings.
     */
    public static final int LENGTH_LEN = 8;
}
