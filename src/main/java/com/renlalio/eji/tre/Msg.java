package com.renlalio.eji.tre;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**This is a Base Class For All the Message Classes <BR>
It Stores the Message in a ByteBuffer
*/

public abstract class Msg
{

	protected	static final	int		MAXLEN          = 99999999;
	//!< Max size of a message.
	protected	static final	int 		LENFIELD    = 8;                        
	//!<Length field in message header for TRE64 messages
	public      static final	byte		SEPARATOR   = (byte)0x00;                   
	//!< Byte value used to indicate null field in TRE64 message
	public      static final	String		TRE_DATE_FORMAT_PATTERN = "dd-MM-yyyy HH:mm:ss";                                 
	//!< Date pattern string
	public      static final	int		TRE_DATE_MIN_YEAR = 0;                                           
	//!< Date minimum YEAR field
	public      static final	int		TRE_DATE_MAX_YEAR = 9999;                                        
	//!< Date maximum YEAR field
	
	protected	static final	int		EXTENDSIZE  = 4096;
	protected	static final	int		DEFAULTSIZE = 4096;	
	protected	static final	int		MAXREUSESIZE = 16384 + 10;	
    
    protected	Calendar		treCalendar;
    protected   ByteBuffer		buffer = null;                             
	//!< a ByteBuffer to hold Messages
    protected   Charset			treCharset;                                
	/*!< A Charset instance is used to convert between char[] and byte[]*/
    protected   DoubleFormat	treDoubleFormat;                                
	/*!< Objects of this class are used for double to ASCII translation and vice versa */
	
	//buffers for character string conversions	
    protected   CharBuffer		charBuffer	= null;
    
	Msg(Charset charset)
    {
	treCalendar = Calendar.getInstance(Locale.US);
	treCharset = charset;
    }
	
	public ByteBuffer getBuffer ()
    {
		return buffer;
    }
	
	public int getMessageLength()
    {

		return (buffer==null)?0:buffer.limit();
    }
	
	public abstract void clear();


	 /**
     * Function to convert the Date Object to String
	 
	 <blockquote><pre> 
		Ex: DateFormat	df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		System.out.println(df.format(date) );//prints the date and time in above pattern
	 </pre></blockquote>
     *
	 * @param date - Date Obj to Date Field in Message
	 * @return String - returns the String representation of the Date Object based on the format 'dd-MM-yyyy HH:mm:ss' that is used across all messages
    */

	public static	String	dateToString(Date date)
	{
		DateFormat	df = new SimpleDateFormat(TRE_DATE_FORMAT_PATTERN);
		String sDate = df.format(date);
		return sDate;
    }
	/**
     * Function to convert the String to date
     *
	 * @param value - String in the format 'dd-MM-yyyy HH:mm:ss'
	 * @return Date - returns the Date parsed from the String
	 * @throws MsgException - if the String cannot be parsed
    */

    public static	Date stringToDate(String value) throws MsgException
    {
		try
		{	
			DateFormat	df = new SimpleDateFormat(TRE_DATE_FORMAT_PATTERN);
			Date date = df.parse(value);
			return date; 
		}
		catch(ParseException ex)
		{
			throw new MsgException( TreErrorMessages.EJI_MSG_DATE_FORMAT, new Object[] { ex.getMessage() }, ex );
		}
    }

 /**
     * Function to Resize the ByteBuffer
    * @param newSize - number of bytes needed
*/
    public	void	ensureSpace(int newSize) throws MsgException
    {
		if (newSize <= this.buffer.remaining())
			return;
		
		if ((newSize + this.buffer.capacity()) >= MAXLEN)
			throw new MsgException(TreErrorMessages.EJI_MSG_MAXLEN ,new Object[]{});
		
		int newCapacity = newSize + this.buffer.capacity();			
		
		if (newCapacity < (this.buffer.capacity() + DEFAULTSIZE))
			newCapacity = this.buffer.capacity() + DEFAULTSIZE;
		
		ByteBuffer temp = null;

		temp = ByteBuffer.allocateDirect(newCapacity);
		this.buffer.flip();
		temp.put(this.buffer);
		this.buffer = temp;
    }
	public	void	ensureCharSpace(int newSize) throws MsgException
    {
		if (newSize <= charBuffer.remaining())
			return;
		
		if ((newSize + charBuffer.capacity()) >= MAXLEN)
			throw new MsgException(TreErrorMessages.EJI_MSG_MAXLEN ,new Object[]{});
		
		int newCapacity = newSize + charBuffer.capacity();			
		
		if (newCapacity < (charBuffer.capacity() + DEFAULTSIZE))
			newCapacity = charBuffer.capacity() + DEFAULTSIZE;
		
		CharBuffer temp = null;

		temp = CharBuffer.allocate(newCapacity);
		charBuffer.flip();
		temp.put(charBuffer);
		charBuffer = temp;
    }
	protected	DoubleFormat	getDoubleFormat()
    {
		if (treDoubleFormat == null)
		{
			treDoubleFormat = new DoubleFormat();
		}
		return treDoubleFormat;
    }
}
