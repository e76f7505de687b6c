/*
 * Defines the integer error ids passed as the error number to TreChainedException and
 * MsgException. TreChainedException looks up its message text from the id through Messages and
 * keeps the id for getErrorId, so changing a value changes both the reported id and the selected
 * text. Message ids run consecutively from 12100 to 12154, and function ids sit in a separate
 * range from TRE_BASE.
 */
package com.renlalio.eji.tre;

/**
 * Error ids used for TRE messages.
 */
public final class TreErrorMessages
{
    //message error ids
    public static final int EJI_FILE_NOT_FOUND = 12100;
    public static final int EJI_FILE_PERMS  = 12101;
    public static final int EJI_UNKNOWN_HANDLER = 12102;
    public static final int EJI_UNEXPECTED_EXCEPT = 12103;
    public static final int EJI_NOT_REMOTE = 12104;
    public static final int EJI_BAD_NUM_PARAMS = 12105;
    public static final int EJI_FUNC_RETURN_TYPE = 12106;
    public static final int EJI_BAD_PARAM_TYPE = 12107;
    public static final int EJI_BAD_PARAMS_PASSED = 12108;
    public static final int EJI_BAD_THP_RESPONSE = 12109;
    public static final int EJI_THP_RESPONSE_PARAMS = 12110;
    public static final int EJI_TRACE_ON = 12111;
    public static final int EJI_TRACE_OFF = 12112;
    public static final int EJI_OPER_PERMS = 12113;
    public static final int EJI_OPER_RETREIVE = 12114;
    public static final int EJI_BAD_PARAM = 12115;
    public static final int EJI_NOT_CONNECTED = 12116;
    public static final int EJI_ALREADY_CONNECTED = 12117;
    public static final int EJI_TUX_ERROR = 12118;
    public static final int EJI_MSG_DATE_FORMAT = 12119;
    public static final int EJI_MSG_BUFFER_OVER = 12120;
    public static final int EJI_MSG_BUFFER_UNDER = 12121;
    public static final int EJI_MSG_TYPE_CONFLICT = 12122;
    public static final int EJI_MSG_TRE_LONG = 12123;
    public static final int EJI_MSG_DECODE_DOUBLE = 12124;
    public static final int EJI_MSG_MAXLEN = 12125;
    public static final int EJI_MSG_BAD_ENC_DATE = 12126;
    public static final int EJI_MSG_ENCODE_BAD_INT = 12127;
    /**
     * Thrown by decodeHeader when the length field disagrees with the bytes left, and by
     * decodeContainerSize for a count that is negative or larger than the remaining bytes.
     */
    public static final int EJI_MSG_BAD_LENGTH = 12128;
    /**
     * Thrown by decodeHeader when the byte after the length field is not SEPARATOR.
     */
    public static final int EJI_MSG_MISSING_SEPARATOR = 12129;
    /**
     * Thrown when a list or map decode reads a non-null type word that lacks the TRE_ARRAY or
     * TRE_HASH bit.
     */
    public static final int EJI_MSG_NOT_OBJECT = 12130;
    /**
     * Thrown by decodeListParam and decodeMapParam when the container's base type differs from the
     * requested one.
     */
    public static final int EJI_MSG_INVALID_BASE_TYPE = 12131;
    /**
     * Used on the decode side for scalar base-type mismatches and for nested arrays or hashes
     * inside a typed container.
     */
    public static final int EJI_MSG_UNEXPECTED_TYPE = 12132;
    /**
     * The encode-side counterpart, raised by encodeContainerObject when an element does not fit
     * the container's base type.
     */
    public static final int EJI_MSG_ENC_UNEXPECTED_TYPE = 12133;
    public static final int EJI_MSG_INVALID_UNKNOWN = 12134;
    public static final int EJI_MSG_ENCODE_LONG = 12135;
    public static final int EJI_THP_BAD_PROPERTY = 12136;
    public static final int EJI_THP_HOST_UNDEF = 12137;
    public static final int EJI_THP_PORT_UNDEF = 12138;
    public static final int EJI_THP_PORT_NUM = 12139;
    public static final int EJI_THP_BAD_WRITE = 12140;
    public static final int EJI_THP_CALL_FAILED = 12141;
    public static final int EJI_THP_SOK_ERR = 12142;
    public static final int EJI_THP_THREAD_FAILED = 12143;
    public static final int EJI_THP_READER_THREAD = 12144;
    public static final int EJI_TRE_FUNC_FAILED = 12145;
    public static final int EJI_TRACE_FILE_OPEN = 12146;
    public static final int EJI_TRACE_DECODE_FAILED = 12147;
    public static final int EJI_TRE_NUM_PARAMS_BAD = 12148;
    public static final int EJI_TRE_NO_AUTH = 12149;
    public static final int JBRIDGE_INT_ERROR = 12150;
    public static final int JBRIDGE_BAD_INVOKE = 12151;
    public static final int EJI_MSG_BAD_CHARSET_ENCODE = 12152;
    public static final int EJI_MSG_BAD_CHARSET_DECODE = 12153;
    public static final int EJI_MSG_BAD_CHARSET = 12154;

    //function error ids
    public static final int TRE_BASE = 3600;
    /**
     * Equals TRE_BASE + 16.
     */
    public static final int TRE_FUNC_NOT_EXIST = 3616;
    /**
     * Equals TRE_BASE + 26.
     */
    public static final int TRE_FUNC_NO_AUTH = 3626;
}
