package com.renlalio.eji.tre;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The EjiProperties class is used to return EJI specific information held as configuration information
 */
public class EjiProperties {

	// Property names that the TRE bridge looks for when initially opening a connection

	/**
	 *  The name of the property specifying which handler type should be used.
	 */
	public static final String PROPERTY_HANDLER_TYPE = "HandlerType";

	/**
	 *  The name of the property specifying which TRE message files should be loaded.
	 */
	public static final String PROPERTY_MESSAGE_FILES = "MessageFiles";

	/**
	 *  The name of the property specifying whether statistics are logged.
	 */
	public static final String PROPERTY_LOG_STATS = "LogStats";

	/**
	 *  The name of the property specifying whether "use Integer" mode is to be used.
	 */
	public static final String PROPERTY_USE_INTEGER = "UseInteger";

	/**
	 *  The name of the property specifying whether async events are to be used.
	 */
	public static final String PROPERTY_ASYNC_EVENTS = "AsyncEvents";

	/**
	 *  The name of the property specifying the character set.
	 */
	public static final String PROPERTY_CHARSET = "Charset";

	/**
	 *  The name of the property specifying whether Xerces 1 is to be used.
	 */
	public static final String PROPERTY_OLD_XERCES = "Xerces1";

	/**
	 *  The name of the property specifying where the message index file can be found.
	 */
	public static final String PROPERTY_MSG_INDEX_FILE = "MessageIndexFile";



	//  Get some EJI configuration properties

	/**
	 * A static getEjiProperties() method to read EJI specific properties from a file. 
	 *
	 * @param			filename of properties to try and open
	 * @returns			Properties held in the file, or null if the file can't be found.
	 * @throws			TreChainedException if the file can't be read.
	 */
	public static Properties getEjiProperties(String filename) throws TreChainedException {
		try {
			java.util.Properties tempProperties = new java.util.Properties();
			InputStream istream;
			ClassLoader cl = TreConnection.class.getClassLoader();
			istream = cl.getResourceAsStream(filename);
			if ( istream != null )
				try {
					tempProperties.load(istream);
				} finally {
					istream.close();
				}
			else
				tempProperties = null;
			return tempProperties;
		} catch (IOException anIOException){
			throw new TreChainedException(TreErrorMessages.EJI_FILE_PERMS, new Object[] {filename}, anIOException);
		}
	}
	
}
