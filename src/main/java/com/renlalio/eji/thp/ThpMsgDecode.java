package com.renlalio.eji.thp;

import com.renlalio.eji.tre.MsgDecode;
import com.renlalio.eji.tre.MsgException;
import com.renlalio.eji.tre.TreChainedException;
import com.renlalio.eji.tre.TreErrorMessages;
import com.renlalio.eji.tre.TreHandlerException;
import com.renlalio.eji.tre.TreRuntimeException;

import java.nio.ByteBuffer;

public class ThpMsgDecode extends ThpMsg {

	/**
	 * Default constructor
	 */
	public ThpMsgDecode() {
	}

	/**
	 * Constructor with message type and message buffer
	 */
	public ThpMsgDecode(final int t, final ByteBuffer b) {
		message = b;
		type = t;
	}

	/**
	 * Special constructor with expected message type
	 */
	public ThpMsgDecode(final int t) {
		message = null;
		type = t;
	}

	/**
	 * Special constructor matching or non-matching type
	 */
	protected ThpMsgDecode(final int r, final int t, final int l) {
		message = null;
		result = r;
		type = t;
		length = l;
	}

	/**
	 * Constructs header only message from the specified buffer
	 */
	public ThpMsgDecode(final ByteBuffer b) throws MsgException {
		result = MsgDecode.decodeFixedInt(b, RESULT_LEN);
		type = MsgDecode.decodeFixedInt(b, TYPE_LEN);
		length = MsgDecode.decodeFixedInt(b, LENGTH_LEN);
	}

	/**
	 * Looks at header of input
	 * 
	 * @return THPMsgDecode object representing input header, the same object is
	 *         returned if the type of the received message matches the
	 *         constructor type, otherwise a new object is returned.
	 */
	public ThpMsgDecode matchOrCreate(final ByteBuffer b) throws MsgException {
		int r = MsgDecode.decodeFixedInt(b, RESULT_LEN);
		int t = MsgDecode.decodeFixedInt(b, TYPE_LEN);
		int l = MsgDecode.decodeFixedInt(b, LENGTH_LEN);

		if (t == type) {
			result = r;
			length = l;
			return this;
		}

		else {
			return new ThpMsgDecode(r, t, l);
		}
	}

	/**
	 * Factory method for buffer representing message, call after constructing
	 * from header
	 * 
	 * @return buffer sized for the message body, or null if there is no body
	 */
	public ByteBuffer getSizedMessageBuffer() throws MsgException {
		if (length < 0) {
			throw new MsgException(TreErrorMessages.EJI_THP_CALL_FAILED,
					new Object[] { "Length has not been specified for message." });
		}

		int bodyLength = length - HEADER_SIZE;

		if (bodyLength < 0) {
			throw new MsgException(TreErrorMessages.EJI_THP_CALL_FAILED,
					new Object[] { "Length of message is less than header." });

		}

		if (bodyLength == 0) {
			message = null;
		}

		else {
			if (message == null) {
				// Allocate the buffer if not already allocated
				message = ByteBuffer.allocateDirect(bodyLength);
			}

			else if (bodyLength > message.capacity()) {
				// Allocate a new buffer if the old buffer is not large enough
				message = ByteBuffer.allocateDirect(bodyLength);
			}

			else {
				// Make sure buffer is at correct size
				message.clear();
				message.limit(bodyLength);
			}
		}

		return message;
	}

	public ByteBuffer getMessage() throws MsgException {
		if (message == null) {
			throw new MsgException(TreErrorMessages.EJI_THP_CALL_FAILED,
					new Object[] { "Message has not been allocated." });
		}

		return message;
	}

	// Contains exception thrown if THP receiver could not process the message
	protected TreChainedException exception = null;

	// Flag indicates if complete
	protected boolean complete = false;

	// Contains result value of the THP message
	protected int result = -1;

	// Called by transport handler to get value of result
	public int getResult() {
		return result;
	}

	/**
	 * Internal call to get exception
	 */
	protected TreChainedException getException() {
		return exception;
	}

	/**
	 * Waits for the completion of the request based on the response message
	 * 
	 * @exception TreRuntimeException
	 *                This exception is thrown if the thread is interrupted
	 *                while waiting.
	 */
	public synchronized void waitComplete() {
		while (!complete) {
			try {
				wait();
			}

			catch (InterruptedException ie) {
				throw new TreRuntimeException(
						"Thread interrupted while waiting for response completion");
			}
		}
	}

	/**
	 * Allows the blocked thread to continue execution, called to signal that
	 * a response message has been read and is ready
	 */
	public synchronized void setComplete() {
		complete = true;

		if (result != MSG_OK) {
			if (message != null && message.hasRemaining()) {
				try {
					int code = MsgDecode.decodeInteger(message);
					String strval = MsgDecode.decodeASCIIString(message);

					exception = new TreHandlerException(code, strval);
				} catch (final Exception e) {
					// If here the exception occurred during the parse of
					// the code, and the content of the message is not
					// as expected
					exception = new MsgException(
							TreErrorMessages.EJI_THP_CALL_FAILED,
							new Object[] { "THP returned MSG_FAIL, unable to parse message." },
							e);

				}
			}

			else {
				// Not much we can do here
				exception = new MsgException(TreErrorMessages.EJI_THP_CALL_FAILED,
						new Object[] { "THP returned MSG_FAIL, but no message" });

			}
		}

		notifyAll();
	}

	/**
	 * Allows the blocked thread to continue execution, this method is called
	 * when an exception has occured and the normal response can not be expected
	 * 
	 * @param e
	 *            the exception to be thrown, must be a subclass of
	 *            TreChainedException
	 */
	public synchronized void setComplete(TreChainedException e) {
		complete = true;
		result = MSG_FAIL;
		exception = e;

		notifyAll();
	}

	/**
	 * Test if complete
	 * 
	 * @return true if completed
	 */
	public synchronized boolean isComplete() {
		return complete;
	}

}
