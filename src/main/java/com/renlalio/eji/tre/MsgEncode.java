package com.renlalio.eji.tre;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Calendar;
import java.util.Date;

/**
 *  A helper class for encoding a TRE message. It contains some methods
 *  to encode individual parameters. This is not part of the public API and should
 *  not be used directly.
 **/
public class MsgEncode extends Msg
{
	/**
	 *  encoder used to convert characters to bytes
	 **/
	protected CharsetEncoder encoder = null;

	/**
	 *  temporarily used when encoding integers
	 **/
	protected byte[] intBuffer = null;

	/**
	 *  Constructor
	 *
	 *@param  charset  The character set used to encode character values
	 **/
	public MsgEncode(Charset charset)
	{
		super(charset);
		intBuffer = new byte[25];
		clear();
	}


	/**
	 *  Clear the message to re-use it
	 **/
	public void clear()
	{
		if (encoder == null) {
			encoder = treCharset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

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
	 *  Encode the current message's header. Nothing to do here.
	 *
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 */
	public void encodeHeader()
		throws MsgException
	{
	}


	/**
	 *  Encoding has finished.
	 *
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 */
	public void encodeComplete()
		throws MsgException
	{
		buffer.flip();
	}


	/**
	 *  Flush all chars which are inside charBuffer
	 *
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 */
	protected void flushChars()
		throws MsgException
	{
		if (charBuffer.position() > 0) {
			charBuffer.flip();
			charBuffer.mark();
			ensureSpace(charBuffer.remaining() + 1);
			encoder.reset();
			CoderResult cr = encoder.encode(charBuffer, buffer, true);
			while (cr.isOverflow()) {
				//  increase buffer if too small
				ensureSpace(charBuffer.remaining() + 1);
				cr = encoder.encode(charBuffer, buffer, true);
			}
			if (cr.isError()) {
				charBuffer.reset();
				try {
					cr.throwException();
					//  converting to MsgException
				} catch (CharacterCodingException e) {
					throw new MsgException(TreErrorMessages.EJI_MSG_BAD_CHARSET_ENCODE, new Object[] {treCharset.name(), charBuffer.toString()}, e);
				}
			}
			//  reset charBuffer
			charBuffer.clear();
		}
	}


	/**
	 *  Set the current position at which new data is added to the buffer.
	 *  This will not change the buffer's limit ...
	 *
	 *@param  newOffset  The new offset to be used
	 *@return            the current offset in the message's buffer
	 **/
	protected int setCurrentOffset(int newOffset)
	{
		int oldPos = buffer.position();
		buffer.position(newOffset);
		return oldPos;
	}


	/**
	 *  Append bytes to the buffer.
	 *
	 *@param  dataArray                     The data which should be appended.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeBytes(byte[] dataArray)
		throws MsgException
	{
		encodeBytes(dataArray, dataArray.length);
	}


	/**
	 *  Appends parts of a byte array. This will append count bytes of dataArray.
	 *
	 *@param  dataArray                     The bytes to be appended.
	 *@param  count                         How many bytes of dataArray should be
	 *                                      appended.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeBytes(byte[] dataArray, int count)
		throws MsgException
	{
		ensureSpace(count);
		buffer.put(dataArray, 0, count);
	}


	/**
	 *  Appends a single byte.
	 *
	 *@param  data                          The data which should be appended.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeByte(byte data)
		throws MsgException
	{
		ensureSpace(1);
		buffer.put(data);
	}


	/**
	 *  Encode a single character.
	 *
	 *@param  data                          The character to be encoded.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeChar(char data)
		throws MsgException
	{
		ensureCharSpace(1);
		//  copy data to charBuffer
		charBuffer.put(data);
		//  flush to main buffer
		flushChars();
	}


	/**
	 *  Encode the same character data multiple times.
	 *
	 *@param  data                          The char which should be repeated
	 *                                      count times.
	 *@param  count                         How often the char is repeated.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeChar(char data, int count)
		throws MsgException
	{
		ensureCharSpace(count);
		for (int i = 0; i < count; i++) {
			//  copy data to charBuffer
			charBuffer.put(data);
		}
		//  flush chars into main buffer
		flushChars();
	}


	/**
	 *  Encodes a string, will always be null-terminated.
	 *
	 *@param  data                          The String which will be added to the message.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeString(String data)
		throws MsgException
	{
		if (data == null) {
			//  save at least 1 byte
			ensureCharSpace(1);
		} else {
			//  room for the string and its terminator
			ensureCharSpace(data.length() + 1);
			charBuffer.put(data);
		}
		charBuffer.put((char) 0);
		flushChars();
	}


	/**
	 *  Encodes a beanInteger. Will encode as a string. Will handle nulls too.
	 *
	 *@param  data                          The beanInteger which should be encoded.
	 **/
	public void encodeInteger(Integer data)
		throws MsgException
	{
		if (data == null) {
			ensureSpace(1);
			buffer.put((byte) 0);
		} else {
			encodeInteger(data.intValue());
		}
	}


	/**
	 *  Encodes a beanLong. Will encode as a string. Will handle nulls too.
	 *
	 *@param  data                          The beanLong to be encoded.
	 **/
	public void encodeInteger(Long data)
		throws MsgException
	{
		if (data == null) {
			ensureSpace(1);
			buffer.put((byte) 0);
		} else {
			encodeLong(data.longValue());
		}
	}


	/**
	 *  Encode a Long value as a string. Will handle nulls too.
	 *
	 *@param  data                          The beanLong which should be encoded.
	 **/
	public void encodeLong(Long data)
		throws MsgException
	{
		if (data == null) {
			ensureSpace(1);
			buffer.put((byte) 0);
		} else {
			encodeLong(data.longValue());
		}
	}


	/**
	 *  Encodes a date value.
	 *
	 *@param  data                          The date which should be encoded. Make sure
	 *                                      its timezone is already adjusted.
	 **/
	public void encodeDate(Date data)
		throws MsgException
	{
		if (data == null) {
			ensureSpace(1);
			buffer.put((byte) 0);
		} else {
			treCalendar.clear();
			treCalendar.setTime(data);
			ensureSpace(20);
			encodeFixedInt(buffer, treCalendar.get(Calendar.DAY_OF_MONTH), 2);
			buffer.put((byte) '-');
			encodeFixedInt(buffer, treCalendar.get(Calendar.MONTH) + 1, 2);
			buffer.put((byte) '-');
			encodeFixedInt(buffer, treCalendar.get(Calendar.YEAR), 4);
			buffer.put((byte) ' ');
			encodeFixedInt(buffer, treCalendar.get(Calendar.HOUR_OF_DAY), 2);
			buffer.put((byte) ':');
			encodeFixedInt(buffer, treCalendar.get(Calendar.MINUTE), 2);
			buffer.put((byte) ':');
			encodeFixedInt(buffer, treCalendar.get(Calendar.SECOND), 2);
			buffer.put((byte) 0);
		}
	}


	/**
	 *  Encode a double as a string.
	 *
	 *@param  data  double which should be encoded.
	 **/
	public void encodeDouble(double data)
		throws MsgException
	{
		DoubleFormat df = getDoubleFormat();
		encodeString(df.format(data));
	}


	/**
	 *  Encode a blob value.
	 *
	 *@param  data                          The Blob which should be encoded.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeBlob(Blob data)
		throws MsgException
	{
		if (data == null) {
			ensureSpace(1);
			buffer.put((byte) 0);
		} else {
			//  length includes the 8 length digits and its terminator
			int totalLength = (int) data.length() + 9;
			//  first, write the length of the resulting Blob struct. (Tandem EJILength)
			//  leave space for the trailing null byte too.
			ensureSpace(totalLength + 1);
			encodeFixedInt(buffer, totalLength, 8);
			//  add null byte
			buffer.put((byte) 0);
			if (data.length() > 0) {
				//  insert data
				encodeBytes(data.getBytes());
			}
			//  add null byte
			buffer.put((byte) 0);
		}
	}


	/**
	 *  Write the length of this message to its beginning.
	 *
	 *@param  lengthOffset  At which offset the length should be stored
	 *@param  lengthLen     How much space is there for storage
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeMessageLength(int lengthOffset, int lengthLen)
		throws MsgException
	{
		int oldPos = buffer.position();

		//  first, ensure that buffer contains data up to last length-byte
		if (oldPos < lengthOffset + lengthLen) {
			oldPos = lengthOffset + lengthLen;
			buffer.position(oldPos);
		}

		//  encode the length into message
		int msgLen = buffer.position();
		for (int i = lengthLen - 1; i >= 0; i--) {
			buffer.put(lengthOffset + i, (byte) (((msgLen % 10) + (int) '0') & 0x7f));
			msgLen /= 10;
		}

		if (msgLen != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_ENCODE_BAD_INT, new Object[] {Integer.toString(oldPos), Integer.toString(lengthLen)});
		}
	}


	/**
	 *  Encode a fixed length unsigned integer. This will add "length" many digits
	 *  to the given buffer, regardless of what was already there before. Missing
	 *  leading digits are filled with 0.
	 *
	 *@param  buffer                        Buffer where value is added.
	 *@param  value                         Integer which should be encoded.
	 *@param  length                        Size in digits
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public static void encodeFixedInt(ByteBuffer buffer, int value, int length)
		throws MsgException
	{
		int oldPos = buffer.position();

		buffer.position(oldPos + length);

		int val = value;
		for (int i = length - 1; i >= 0; i--) {
			//  prepare the last digit, others will follow ...
			buffer.put(oldPos + i, (byte) (((val % 10) + (int) '0') & 0x7f));
			val /= 10;
		}
		//  value did not fit into the given number of digits
		if (val != 0) {
			throw new MsgException(TreErrorMessages.EJI_MSG_ENCODE_BAD_INT, new Object[] {Integer.toString(value), Integer.toString(length)});
		}
	}


	/**
	 *  Encode an Integer value to the message.
	 *
	 *@param  num                           Integer value.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeInteger(int num)
		throws MsgException
	{
		int number = num;
		//  room for sign, up to 10 digits and the terminator
		ensureSpace(12);

		int index = 0;
		//  set to true for negative numbers
		boolean negativeNumber = false;

		//  prepare the first char for Integer.MIN_VALUE (we can't negate this)
		if (number == Integer.MIN_VALUE) {
			negativeNumber = true;
			intBuffer[index] = (byte) ((-1 * (number % 10)) + (int) '0');
			index++;
			//  drop the last digit, the rest can be negated safely
			number = (number / 10) * -1;
		} else if (number < 0) {
			negativeNumber = true;
			number *= -1;
		}

		do {
			intBuffer[index] = (byte) ((number % 10) + (int) '0');
			index++;
			number /= 10;
		} while (number > 0);

		//  add minus char
		if (negativeNumber) {
			buffer.put((byte) '-');
		}

		//  now copy the number to message
		while (index > 0) {
			//  iterate in reverse because of its representation
			index--;
			buffer.put(intBuffer[index]);
		}

		//  null-terminate
		buffer.put((byte) 0);
	}


	/**
	 *  Encode a long value to the message.
	 *
	 *@param  num                           Long value.
	 *@exception  com.renlalio.eji.tre.MsgException  Encoding failed.
	 **/
	public void encodeLong(long num)
		throws MsgException
	{
		long number = num;
		//  room for sign, up to 19 digits and the terminator
		ensureSpace(25);

		int index = 0;
		//  set to true for negative numbers
		boolean negativeNumber = false;

		//  prepare the first char for Long.MIN_VALUE (we can't negate this)
		if (number == Long.MIN_VALUE) {
			negativeNumber = true;
			intBuffer[index] = (byte) ((-1L * (number % 10L)) + (long) '0');
			index++;
			//  drop the last digit, the rest can be negated safely
			number = (number / 10L) * -1L;
		} else if (number < 0) {
			negativeNumber = true;
			number *= -1;
		}

		do {
			intBuffer[index] = (byte) ((number % 10L) + (long) '0');
			index++;
			number /= 10L;
		} while (number > 0);

		//  add minus char
		if (negativeNumber) {
			buffer.put((byte) '-');
		}

		//  now copy the number to message
		while (index > 0) {
			//  iterate in reverse because of its representation
			index--;
			buffer.put(intBuffer[index]);
		}

		//  null-terminate
		buffer.put((byte) 0);
	}


	/**
	 *  Encode an ASCII-encoded string. No check will be done, please be sure you pass in a pure ascii string (This is used when converting raw strings into tandem strings)
	 *
	 *@param  message                       Stream where data will be added
	 *@param  str                           The string which should be added
	 **/
	public static void encodeASCIIString(ByteBuffer message, String str)
	{

		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				message.put((byte) (str.charAt(i) & 0xff));

			}
		}
	}

}
