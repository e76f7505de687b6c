package com.renlalio.eji.tre;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.text.ParsePosition;
import java.util.Date;

/**
 *  A helper class for decoding incoming TRE messages. It contains some methods
 *  to decode individual parameters. This is not part of the public API and should
 *  not be used directly.
 */
public class MsgDecode extends Msg
{
	/**
	 *  The charset decoder to use
	 */
	protected CharsetDecoder decoder = null;

	/**
	 *  Create the message for the specified charset
	 *
	 *@param  charset  The charset which should be used for decoding encoded
	 *                 strings
	 */
	public MsgDecode(Charset charset)
	{
		super(charset);
		clear();
	}


	/**
	 *  Clear the message, prepare it for decoding a new one
	 */
	public void clear()
	{
		if (decoder == null) {
			decoder = treCharset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

		}

		if (buffer == null) {
			//  make buffer big enough & direct
			buffer = ByteBuffer.allocateDirect(DEFAULTSIZE);
		} else if (buffer.capacity() > MAXREUSESIZE) {
			//  get rid of a big buffer
			buffer = ByteBuffer.allocateDirect(DEFAULTSIZE);
		} else {
			//  reuse existing buffer
			buffer.clear();
		}

		//  reallocate charBuffer if necessary
		if (charBuffer == null) {
			charBuffer = CharBuffer.allocate(DEFAULTSIZE);
		} else if (charBuffer.capacity() > MAXREUSESIZE) {
			charBuffer = CharBuffer.allocate(DEFAULTSIZE);
		} else {
			charBuffer.clear();
		}
	}


	/**
	 *  Set the ByteBuffer object to use for decoding.
	 *
	 *@param  buffer  The new buffer value
	 */
	public void setBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}



	/**
	 *  Throw exception if amount of expected bytes is higher than currently
	 *  available.
	 *
	 *@param  amount                      Amount of expected bytes
	 *@exception  com.renlalio.eji.tre.MsgException  Out of data exception
	 */
	protected void ensureRemaining(int amount)
		throws MsgException
	{
		if (amount > buffer.remaining()) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}
	}


	/**
	 *  Decode the current message's header. Nothing to do here.
	 *
	 *@exception  com.renlalio.eji.tre.MsgException  Decoding failed.
	 */
	public void decodeHeader()
		throws MsgException
	{
	}


	/**
	 *  Decoding the message is complete. Throw an exception if there is still some data left ...
	 *
	 *@exception  com.renlalio.eji.tre.MsgException  Decoding failed.
	 */
	public void decodeComplete()
		throws MsgException
	{
		if (buffer.hasRemaining()) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_OVER, null);
		}
	}


	/**
	 *  Decode a byte
	 *
	 *@return                             The byte value
	 *@exception  MsgException  Decoding failed.
	 */
	public byte decodeByte()
		throws MsgException
	{
		ensureRemaining(1);
		return buffer.get();
	}


	/**
	 *  Decode a string. A string is null-terminated.
	 *
	 *@return                             The decoded string
	 *@exception  com.renlalio.eji.tre.MsgException  Decoding failed.
	 */
	public String decodeString()
		throws MsgException
	{
		String result;
		int firstPos = buffer.position();
		int oldLimit = buffer.limit();
		byte oneByte = -1;
		int length = 0;

		while (buffer.hasRemaining()) {
			oneByte = buffer.get();
			if (oneByte == (byte) 0) {
				break;
			}
			length++;
		}
		if (oneByte != (byte) 0) {
			//  incomplete string
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}
		if (length > 0) {
			//  decode string
			buffer.limit(buffer.position() - 1);
			buffer.position(firstPos);
			charBuffer.clear();
			decoder.reset();

			//  decode
			ensureCharSpace(length + 1);
			CoderResult cr = decoder.decode(buffer, charBuffer, true);
			//  loop if buffer result isn't large enough
			while (cr.isOverflow()) {
				ensureCharSpace(buffer.remaining() + 1);
				cr = decoder.decode(buffer, charBuffer, true);
			}

			//  handle error - if any
			if (cr.isError()) {
				buffer.position(firstPos);
				buffer.limit(oldLimit);
				try {
					cr.throwException();
					//  need to convert CoderResult.throwException to TRE Exception
				} catch (CharacterCodingException e) {
					StringBuffer hexOut = new StringBuffer();
					Blob.toHexString(buffer.array(), buffer.arrayOffset() + firstPos, length, hexOut);
					throw new MsgException(TreErrorMessages.EJI_MSG_BAD_CHARSET_DECODE, new Object[] {treCharset.name(), charBuffer.toString()}, e);
				}
			}

			//  set buffer for reading string
			charBuffer.flip();

			//  read null-terminator
			buffer.limit(oldLimit);
			if (buffer.get() != (byte) 0) {
				throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
			}

			result = charBuffer.toString();
		} else {
			//  empty string
			result = "";
		}
		return result;
	}


	/**
	 *  Decode an integer.
	 *
	 *@return                               The integer value
	 *@exception  MsgException  Decoding failed
	 */
	public int decodeInteger()
		throws MsgException
	{
		long result = decodeLong();
		if (result > Integer.MAX_VALUE || result < Integer.MIN_VALUE) {
			throw new MsgException(TreErrorMessages.EJI_MSG_TRE_LONG, new Object[] {Long.toString(result)});
		}
		return (int) result;
	}


	/**
	 *  Decode a long.
	 *
	 *@return                             The long value
	 *@exception  MsgException  Decoding failed
	 */
	public long decodeLong()
		throws MsgException
	{
		byte oneByte = -1;
		long result = 0;
		long sign = 0;
		int length = 0;

		buffer.mark();
		while (buffer.hasRemaining()) {
			oneByte = buffer.get();
			if (oneByte == (byte) 0) {
				break;
			}
			if (oneByte == (byte) '+' || oneByte == (byte) '-') {
				if (sign != 0) {
					//  sign already encountered -> error
					buffer.reset();
					throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"long", decodeASCIIString(buffer), "Contains additional '-' or '+' chars"});
				}
				sign = oneByte == (byte) '-' ? -1 : 1;
			} else if (oneByte >= (byte) '0' && oneByte <= (byte) '9') {
				if (sign == 0) {
					sign = 1;
				}
				result = (result * 10) + (((long) oneByte - (long) '0') * sign);
				length++;
			} else {
				//  incomplete integer
				buffer.reset();
				throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT,
		                               new Object[] {"long", 
				               decodeASCIIString(buffer),
		                               "Contains byte 0x" + Integer.toHexString(oneByte)});
			}
		}
		if (oneByte != (byte) 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}
		//  integer must have at least one char!
		if (length == 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"long", "", "No integer chars"});
		}
		return result;
	}


	/**
	 *  Decode a nullable integer. This is similar to decodeInteger, but will return
	 *  null if the integer is null.
	 *
	 *@return                               The integer value
	 *@exception  MsgException  Decoding failed
	 */
	public Integer decodeIntegerObject()
		throws MsgException
	{
		ensureRemaining(1);
		if (buffer.get(buffer.position()) == 0) {
			buffer.get();
			return null;
		}
		return new Integer(decodeInteger());
	}


	/**
	 *  Decode a nullable long. This is similar to decodeLong, but will return
	 *  null if the long itself is null.
	 *
	 *@return                               The long value
	 *@exception  MsgException  Decoding failed
	 */
	public Long decodeLongObject()
		throws MsgException
	{
		ensureRemaining(1);
		if (buffer.get(buffer.position()) == 0) {
			buffer.get();
			return null;
		}
		return new Long(decodeLong());
	}


	/**
	 *  Decode a date. This converts a ASCII date (day-month-year hour:minute:second)
	 *  into a Date object. Will return null if the date is null.
	 *
	 *@return                               The date value
	 *@exception  MsgException  Decoding failed
	 */
	public Date decodeDate()
		throws MsgException
	{
		//  check for null
		ensureRemaining(1);
		if (buffer.get(buffer.position()) == 0) {
			buffer.get();
			return null;
		}

		//  the full date including its terminator needs 20 bytes
		ensureRemaining(20);

		treCalendar.clear();
		buffer.mark();
		int day = decodeFixedInt(buffer, 2);
		if (buffer.get() != '-') {
			buffer.reset();
			throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"date", decodeASCIIString(buffer), "Date field invalid after day"});
		}
		int month = decodeFixedInt(buffer, 2) - 1;
		if (buffer.get() != '-') {
			buffer.reset();
			throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"date", decodeASCIIString(buffer), "Date field invalid after month"});
		}
		int year = decodeFixedInt(buffer, 4);
		if (buffer.get() != ' ') {
			buffer.reset();
			throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"date", decodeASCIIString(buffer), "Date field invalid after year"});
		}
		int hour = decodeFixedInt(buffer, 2);
		if (buffer.get() != ':') {
			buffer.reset();
			throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"date", decodeASCIIString(buffer), "Date field invalid after hour"});
		}
		int minute = decodeFixedInt(buffer, 2);
		if (buffer.get() != ':') {
			buffer.reset();
			throw new MsgException(TreErrorMessages.EJI_MSG_TYPE_CONFLICT, new Object[] {"date", decodeASCIIString(buffer), "Date field invalid after minute"});
		}
		int second = decodeFixedInt(buffer, 2);
		if (buffer.get() != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		treCalendar.set(year, month, day, hour, minute, second);
		return treCalendar.getTime();
	}


	/**
	 *  Decode a double. This will decode the double as a string first
	 *  and will then convert it into a double.
	 *
	 *@return                               The double
	 *@exception  MsgException  Decoding failed
	 */
	public double decodeDouble()
		throws MsgException
	{
		String doubleStr = decodeString();
		DoubleFormat df = getDoubleFormat();
		ParsePosition pp = new ParsePosition(0);
		Number dblVal = df.parse(doubleStr, pp);

		if (dblVal == null || pp.getIndex() != doubleStr.length()) {
			throw new MsgException(TreErrorMessages.EJI_MSG_DECODE_DOUBLE, new Object[] {doubleStr});
		}

		return dblVal.doubleValue();
	}


	/**
	 *  Decode a blob.
	 *
	 *@return                               The Blob object.
	 *@exception  MsgException  Decoding failed
	 */
	public Blob decodeBlob()
		throws MsgException
	{
		byte[] data;
		Blob result;

		//  read the length first (EJILengthblob)
		Integer length = decodeIntegerObject();
		if (length == null) {
			return null;
		}
		//  blob data
		int blobLen = length.intValue() - 9;
		if (blobLen > buffer.remaining()) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		//  If the byte buffer is not based on a plain java-array, copy data..
		if (buffer.hasArray()) {
			result = new Blob(buffer.array(), buffer.arrayOffset() + buffer.position(), blobLen);
			buffer.position(buffer.position() + blobLen);
		} else {
			data = new byte[blobLen];
			if (blobLen > 0) {
				buffer.get(data, 0, blobLen);
			}
			result = new Blob(data);
		}

		//  correct end byte
		if (buffer.get() != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		return result;
	}


	/**
	 *  Decode a fixed length unsigned integer
	 *
	 *@param  length                        Size in digits
	 *@return                               The integer
	 *@exception  MsgException  Decoding failed
	 */
	public int decodeFixedInt(int length)
		throws MsgException
	{
		return decodeFixedInt(buffer, length);
	}


	/**
	 *  Skip a null terminated string
	 *
	 *@exception  MsgException  Decoding failed
	 */
	protected void skip()
		throws MsgException
	{
		byte oneByte = -1;

		//  skipping will decode by searching for zero, no actual decoding will be
		//  done
		while (buffer.hasRemaining()) {
			oneByte = buffer.get();
			if (oneByte == 0) {
				break;
			}
		}
		if (oneByte != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}
	}


	/**
	 * Skip a String
	 *
	 *@exception  MsgException  Decoding failed
	 */
	public void skipString()
		throws MsgException
	{
		skip();
	}


	/**
	 * Skip an Integer
	 *
	 *@exception  MsgException  Decoding failed
	 */
	public void skipInteger()
		throws MsgException
	{
		skip();
	}


	/**
	 *  Skip a date
	 *
	 *@exception  MsgException  Decoding failed
	 */
	public void skipDate()
		throws MsgException
	{
		skip();
	}


	/**
	 *  Decode a fixed length unsigned integer
	 *
	 *@param  buffer                        Buffer which holds the integer
	 *@param  length                        Size in digits
	 *@return                               The integer
	 *@exception  MsgException  Decoding failed
	 */
	public static int decodeFixedInt(ByteBuffer buffer, int length)
		throws MsgException
	{
		if (length > buffer.remaining()) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}
		int value = 0;
		for (int i = 0; i < length; i++) {
			byte chr = buffer.get();
			value = value * 10 + ((0x7f & chr) - (int) '0');
		}
		return value;
	}


	/**
	 *  Entry point for decoding an integer. Requires a terminating null.
	 *
	 *@param  buffer                        Holds the encoded integer
	 *@return                               The decoded value
	 *@exception  MsgException  Decoding failed
	 */
	public static int decodeInteger(ByteBuffer buffer)
		throws MsgException
	{
		return decodeInteger(buffer, true);
	}


	/**
	 *  Decode an ascii-encoded integer number
	 *
	 *@param  buffer                        Holds the encoded integer
	 *@return                               The decoded value
	 *@exception  MsgException  Decoding failed
	 */
	public static int decodeInteger(ByteBuffer buffer, boolean allowTerminator)
		throws MsgException
	{
		if (allowTerminator && buffer.remaining() < 2) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}
		if (!allowTerminator && buffer.remaining() < 1) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		int value = 0;

		byte chr = -1;
		while (buffer.hasRemaining()) {
			chr = buffer.get();
			if (chr == 0) {
				break;
			}
			value = value * 10 + ((0x7f & chr) - (int) '0');
		}
		if (allowTerminator && chr != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_MISSING_SEPARATOR, null);
		}

		return value;
	}


	/**
	 *  Decode an ASCII-encoded long value.
	 *
	 *@param  buffer                        Holds the encoded integer
	 *@return                               The decoded value
	 *@exception  MsgException  Decoding failed
	 */
	public static long decodeLong(ByteBuffer buffer, boolean allowTerminator)
		throws MsgException
	{
		if (allowTerminator && buffer.remaining() < 2) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		if (!allowTerminator && buffer.remaining() < 1) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		long value = 0;

		byte chr = -1;
		while (buffer.hasRemaining()) {
			chr = buffer.get();
			if (chr == 0) {
				break;
			}
			value = value * 10 + ((0x7f & chr) - (int) '0');
		}
		if (allowTerminator && chr != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_MISSING_SEPARATOR, null);
		}

		return value;
	}


	public static String decodeASCIIString(ByteBuffer buffer)
		throws MsgException
	{
		return decodeASCIIString(buffer, true);
	}


	/**
	 *  Decode an ASCII-encoded string
	 *
	 *@param  buffer                        Holds the encoded String
	 *@return                               The decoded ASCII string
	 *@exception  MsgException  Decoding failed
	 */
	public static String decodeASCIIString(ByteBuffer buffer, boolean allowTerminator)
		throws MsgException
	{
		if (allowTerminator && buffer.remaining() < 1) {
			throw new MsgException(TreErrorMessages.EJI_MSG_BUFFER_UNDER, null);
		}

		StringBuffer value = new StringBuffer();

		byte chr = -1;
		while (buffer.hasRemaining()) {
			chr = buffer.get();
			if (chr == 0) {
				break;
			}
			value.append((char) (0x7f & chr));
		}
		if (chr != 0 && allowTerminator) {
			throw new MsgException(TreErrorMessages.EJI_MSG_MISSING_SEPARATOR, null);
		}

		return value.toString();
	}
}
