package com.renlalio.eji.thp;

import java.nio.ByteBuffer;

/**
 * Common messaging base class
 * 
 */
public abstract class ThpMsg
{
    
    // Size in bytes of message header
    public static final int HEADER_SIZE = 12;

    // Length of "result" field
    public static final int RESULT_LEN = 1;

    // Length of "type" field
    public static final int TYPE_LEN = 3;

    // Offset of "length" field
    public static final int LENGTH_OFFSET = RESULT_LEN + TYPE_LEN;

    // Length of "length" field
    public static final int LENGTH_LEN = 8;

    // List of message types
    public static final int MSG_FAIL = 0;
    public static final int MSG_OK = 1;
    public static final int MSG_CONNECT = 2;
    public static final int MSG_DISCONNECT = 3;
    public static final int MSG_CALL = 4;
    public static final int MSG_SUBSCRIBE = 5;
    public static final int MSG_UNSUBSCRIBE = 6;
    public static final int MSG_CHECKUNSOL = 7;
    public static final int MSG_EVENT = 8;
    public static final int MSG_POST = 9;
    public static final int MSG_BEGIN = 10;
    public static final int MSG_COMMIT = 11;
    public static final int MSG_ROLLBACK = 12;
    public static final int MSG_QTIMESET = 13;
    public static final int MSG_ASYNCCALL = 14;
    public static final int MSG_QUEUECALL = 15;
    public static final int MSG_POSTWAIT = 16;
    public static final int MSG_ECHO = 17;
    public static final int MSG_NOTIFY = 18;
    public static final int MSG_NOTIFYWAIT = 19;
    public static final int MSG_SESSIONKEY = 21;
    public static final int MSG_CONNECTEXTERNAL = 23;
    public static final int MSG_SETOPERATOR = 24;

    // Message type, -1 if not set
    protected int type;

    // Message body following the header, null if there is none
    protected ByteBuffer message = null;

    // Length of message, including header
    protected int length = -1;

    public ThpMsg()
    {
        type = -1;
    }

    /**
     * Clears state of message, allows object reuse.
     */
    public void clear()
    {
        message = null;
        length = -1;
        type = -1;
    }

    /**
     * Gets type of message
     */
    public int getType()
    {
        return type;
    }

    /**
     * Gets length of message, includes header
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Factory method for message header buffer
     */
    public static ByteBuffer allocateHeader()
    {
        return ByteBuffer.allocateDirect(HEADER_SIZE);
    }

}
