package com.renlalio.eji.thp;

import com.renlalio.eji.tre.MsgEncode;
import com.renlalio.eji.tre.MsgException;

import java.nio.ByteBuffer;

/**
 * Encoder for outgoing THP messages
 */
public class ThpMsgEncode extends ThpMsg {

    /**
     * Constructor
     * 
     * Although this class is designed for reuse, the buffers it uses are made
     * available to clients of the class, and must persist through multiple
     * updates.
     *  
     */
    public ThpMsgEncode() {
        header = allocateHeader();
        prefixParams = ByteBuffer.allocateDirect(PARAMETER_BUFSIZE);
        suffixParams = ByteBuffer.allocateDirect(PARAMETER_BUFSIZE);
    }

    @Override
	public void clear() {
        super.clear();
        header.clear();
        prefixParams.clear();
        suffixParams.clear();
    }

    /**
     * Encodes a THP message using parameters buffer, the message parameter is
     * assigned to buffer and the header is constructed based on size of this
     * buffer.
     */
    public void encode(int t, final String[] params, final ByteBuffer b)
            throws MsgException {
        message = b;
        type = t;

        // Encode the parameters into the reusable parameter buffer
        encodeStringArray(prefixParams, params);
        prefixParams.flip();
        suffixParams.limit(0);
        
        // Compute length from parameters
        length = message.remaining() + prefixParams.remaining() + HEADER_SIZE;

        // Encode header
        MsgEncode.encodeFixedInt(header, MSG_OK, RESULT_LEN);
        MsgEncode.encodeFixedInt(header, type, TYPE_LEN);
        MsgEncode.encodeFixedInt(header, length, LENGTH_LEN);
        header.flip();
    }

    public void encode(int t, final ByteBuffer b, final String[] params)
            throws MsgException {

        message = b;
        type = t;

        // Encode the parameters into the reusable parameter buffer
        encodeStringArray(suffixParams, params);
        suffixParams.flip();
        prefixParams.limit(0);
        
        // Compute length from parameters
        length = message.remaining() + suffixParams.remaining() + HEADER_SIZE;

        // Encode header
        MsgEncode.encodeFixedInt(header, MSG_OK, RESULT_LEN);
        MsgEncode.encodeFixedInt(header, type, TYPE_LEN);
        MsgEncode.encodeFixedInt(header, length, LENGTH_LEN);
        header.flip();
    }
    
    /**
     * Encodes a THP message using parameter buffer
     */
    public void encode(int t, final String[] params) throws MsgException {
        message = null;
        type = t;

        // Encode the parameters into the reusable parameter buffer
        encodeStringArray(prefixParams, params);
        prefixParams.flip();
        suffixParams.limit(0);
        
        // Compute length from parameters
        length = prefixParams.remaining() + HEADER_SIZE;

        // Encode header
        MsgEncode.encodeFixedInt(header, MSG_OK, RESULT_LEN);
        MsgEncode.encodeFixedInt(header, type, TYPE_LEN);
        MsgEncode.encodeFixedInt(header, length, LENGTH_LEN);
        header.flip();
    }

    /**
     * Encodes a THP message using message buffer
     */
    public void encode(int t, final ByteBuffer b) throws MsgException {
        prefixParams.limit(0);
        suffixParams.limit(0);
        message = b;
        type = t;
        length = message.remaining() + HEADER_SIZE;

        // Encode header
        MsgEncode.encodeFixedInt(header, MSG_OK, RESULT_LEN);
        MsgEncode.encodeFixedInt(header, type, TYPE_LEN);
        MsgEncode.encodeFixedInt(header, length, LENGTH_LEN);
        header.flip();
    }
    
    /**
     * Minimal header only message
     */
    public void encode(int t) throws MsgException {
        prefixParams.limit(0);
        suffixParams.limit(0);
        message = null;
        type = t;
        length = HEADER_SIZE;

        // Encode header
        MsgEncode.encodeFixedInt(header, MSG_OK, RESULT_LEN);
        MsgEncode.encodeFixedInt(header, type, TYPE_LEN);
        MsgEncode.encodeFixedInt(header, length, LENGTH_LEN);
        header.flip();
    }

    /**
     * Returns the buffers to be transmitted to the server, leaving out empty
     * parameter buffers
     * 
     * @return buffers to transmit
     */
    public ByteBuffer[] getBuffers() {
    	if (message == null) {
    		if (!prefixParams.hasRemaining()) {
    			// No message buffer or parameters remaining
    			return new ByteBuffer[] { header };
    		}
    		else {
    			// No message buffer but parameters remaining
    			return new ByteBuffer[] { header, prefixParams };
    		}
    	}
    	else {
    		if (!prefixParams.hasRemaining()) {
    			if (!suffixParams.hasRemaining()) {
    				// Message, but no parameter buffers remaining
    				return new ByteBuffer[] { header, message };
    			}
    			else {
    				// Message, but only suffix parameter buffers remaining
    				return new ByteBuffer[] { header, message, suffixParams };
    			}
    		}
    		else {
    			if (!suffixParams.hasRemaining()) {
    				// Only prefix parameter buffers
    				return new ByteBuffer[] { header, prefixParams, message };
    			}
    			else {
    				// Both types of buffers
    				return new ByteBuffer[] { header, prefixParams, message, suffixParams };
    			}
    		}
    	}
    }

    /**
     * Buffer containing the message header
     */
    protected ByteBuffer header = null;

    /**
     * Buffer containing ASCII representation of prefix parameters
     */
    protected ByteBuffer prefixParams = null;

    /**
     * Buffer containing postfix parameters
     */
    protected ByteBuffer suffixParams = null;
    
    /**
     * Size of parameter buffer
     */
    protected static final int PARAMETER_BUFSIZE = 256;

    // Writes each string followed by a zero byte
    private static void encodeStringArray(final ByteBuffer b,
            final String[] array) {
        for (int i = 0; i < array.length; i++) {
            MsgEncode.encodeASCIIString(b, array[i]);
            b.put((byte) 0);
        }
    }
}
