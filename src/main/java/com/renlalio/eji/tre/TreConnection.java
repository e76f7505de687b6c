/*
 * Wraps a pluggable TreHandler transport with typed remote calls, unit-of-work control, events,
 * client notifications, tracing and per-function statistics. Construction reads properties,
 * configures Messages and the static message charset, and instantiates the handler. A connect must
 * come first: it stores the session key from which the operator id, the session cookie and the
 * function-cache key are all derived. treVariantCall looks up cached function definitions, picks
 * the first whose parameter list fits the caller's values, encodes a request, sends it
 * synchronously, asynchronously or to a queue, and decodes the return value and output variables
 * back into the caller's container. Encode and decode objects are recycled through one-slot
 * caches, and public operations route failures through handleThrowable, which always throws.
 */
package com.renlalio.eji.tre;

import com.renlalio.eji.thp.ThpTreHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * <p>
 * Class that represents an API connection to the Digital Components.
 * <p>
 * The interface supports both static and dynamic function call syntax. Dynamic
 * calls are used whenever treVariantCall() is used, or whenever a function name
 * is specified with {}' suffix. For static calls, the specific treCall()
 * method is used, with a strong prior knowledge of the number of parameters
 * expected.
 * 
 */
public class TreConnection implements TreEventCallback {

	/** handler for the connection */
	protected TreHandler treHandler;
	/** trace object if tracing is switched on */
	protected TreTrace treTrace;
	/** a cache of function definitions for various functions */
	protected static Hashtable funcCache = new Hashtable();
	/**
	 * the 'effective' operator id for the connection: either the actual
	 * operator id (for non-sessionable connections) or the 'real operator id'
	 * part of the session key
	 */
	protected Long effectiveOperatorId = null;
	/**
	 * the key that identifies the session, filled in on connect
	 */
	protected Long sessionKey = null;
	/** all messages will use this character set */
	protected static Charset charset = null;
	/** Whether or not user has explicitly specified a charset */
	protected boolean userCharset = true;
	/** Name of an environment file for various building blocks */
	public static final String EJI_ENV_FILENAME = "EJIENVFILE";
	/** True when statistics are switched on */
	protected boolean stats = false;
	/** True when internal statistics log is switched on */
	protected boolean logStats = false;
	/** Name of the client using this handler */
	protected String clientName = null;
	/** Name of the connected user */
	protected String userName = null;
	/** If true, then use an Integer object to hold integer variables */
	protected boolean useInteger = false;
	/** Global statistics thresholds */
	protected List globalThresholds = new ArrayList();
	/** Date and time from when the statistics were last reset */
	protected Date statsDate = null;
	/** Maximum no of elapsed time breakdowns for each function */
	private static final int MAX_NO_THRESHOLDS = 6;
	/** a cached TreCallMsgEncode object for later re-use */
	protected TreCallMsgEncode cachedEncodeMsg = null;
	/** a cached TreCallMsgDecode object for later re-use */
	protected TreCallMsgDecode cachedDecodeMsg = null;
	/** List of event handler/exit objects to be notified of an event */
	protected Set eventHandlers = Collections.synchronizedSet(new HashSet());

	// Version of this class.
	private static final String ident = "$Revision: 111317 $";

	/**
	 * Constructs a TreConnection object using the system environment properties
	 * associated with the EJI_ENV_FILENAME identifier.
	 * 
	 * @throws TreChainedException
	 */
	public TreConnection() throws TreChainedException {
		// Reads the properties named by EJI_ENV_FILENAME; when none are found construction fails
		// with 12100, so a constructed connection always has a handler.
		treHandler = handlerCreate();
	}

	/**
	 * Constructs a TreConnection object using the specified properties.
	 * Currently supported properties: Charset HandlerType LogStats MessageFiles
	 * MessageIndexFile UseInteger Xerces1
	 * 
	 * @param properties
	 * @throws TreChainedException
	 */
	public TreConnection(Properties properties) throws TreChainedException {
		// Same setup as the no-argument constructor without the environment lookup; these
		// properties also decide the static charset, which every TreConnection instance shares.
		treHandler = handlerCreate(properties);
	}

	/**
	 * Walks the class path entries in order, considering only directories, and returns the first
	 * that holds a file named t; JAR entries are skipped. With a class path of
	 * "lib/a.jar:conf:etc" and the file present in both conf and etc, conf wins. No match throws
	 * 12100 naming t.
	 */
	protected File getEnvFile(String t) throws TreChainedException {
		// The separator comes from the platform, so the class path splits on ':' on Unix-like
		// systems and on ';' on Windows.
		String pathSep = System.getProperty("path.separator");
		String classPath = System.getProperty("java.class.path");

		StringTokenizer path = new StringTokenizer(classPath, pathSep, false);

		while (path.hasMoreTokens()) {
			File f = new File(path.nextToken());
			if (f.isDirectory()) {
				File envFile = new File(f, t);
				if (envFile.exists()) {
					return envFile;
				}
			}
		}
		throw new TreChainedException(TreErrorMessages.EJI_FILE_NOT_FOUND, new Object[] {
			t
		});
	}

	/**
	 * This method instantiates the TreHandler driver.
	 * 
	 * Creates a TreHandler based upon the properties read from the
	 * environment identified by EJI_ENV_FILENAME. If no such properties
	 * exist, an exception is thrown.
	 */
	protected TreHandler handlerCreate() throws TreChainedException {
		// A null result from the property lookup becomes error 12100 with the identifier as its
		// argument.
		Properties props = EjiProperties.getEjiProperties(EJI_ENV_FILENAME);
		if (props == null) {
			throw new TreChainedException(TreErrorMessages.EJI_FILE_NOT_FOUND, new Object[] {
				EJI_ENV_FILENAME
			});
		}
		return handlerCreate(props);
	}

	/**
	 * This method instantiates the TreHandler driver.
	 * 
	 * Creates a TreHandler based upon the HandlerType property
	 * 
	 * @param props
	 *            Properties object to read environment from
	 */
	protected TreHandler handlerCreate(Properties props)
			throws TreChainedException {
		// Each boolean option is switched on only when its value is exactly "true",
		// case-sensitive; any other value, including "TRUE", leaves the field at its current
		// value, which starts false.
		String logStatsProp = props.getProperty(EjiProperties.PROPERTY_LOG_STATS);
		if (logStatsProp != null && logStatsProp.equals("true")) {
			logStats = true;
		}

		String propUseInteger = props.getProperty(EjiProperties.PROPERTY_USE_INTEGER);
		if (propUseInteger != null && propUseInteger.equals("true")) {
			this.useInteger = true;
		}

		// The three message options are applied through Messages.getInstance() rather than stored
		// on this connection.
		String resources = props.getProperty(EjiProperties.PROPERTY_MESSAGE_FILES);
		if (resources != null) {
			Messages.getInstance().setMessageDirectory(resources);
		}

		String xerces1 = props.getProperty(EjiProperties.PROPERTY_OLD_XERCES);
		if (xerces1 != null && xerces1.equals("true")) {
			Messages.getInstance().useOldXerces();
		}

		String messageIndexFile = props.getProperty(EjiProperties.PROPERTY_MSG_INDEX_FILE);
		if (messageIndexFile != null) {
			Messages.getInstance().setMessageIndexFile(messageIndexFile);
		}

		Class c = null;
		TreHandler t = null;
		String handlerClassName = props.getProperty(EjiProperties.PROPERTY_HANDLER_TYPE);
		// An absent HandlerType or the value "Thp" selects the built-in ThpTreHandler; any other
		// value is taken as a fully qualified class name.
		if (handlerClassName == null || handlerClassName.equals("Thp")) {
			t = new ThpTreHandler(props);
		} else {
			try {
				// The class needs a public constructor taking a single Properties argument, since
				// getConstructor only finds public ones.
				c = Class.forName(handlerClassName);
				Constructor constructor = c.getConstructor(Properties.class);
				Object initArgs[] = new Object[1];
				initArgs[0] = props;
				t = (TreHandler) constructor.newInstance(initArgs);
			} catch (ClassNotFoundException cnfe) {
				// A missing class and any other failure, including a ClassCastException when the
				// class is not a TreHandler, both become 12102 naming the class; only the second
				// keeps the cause.
				throw new TreChainedException(TreErrorMessages.EJI_UNKNOWN_HANDLER, new Object[] {
					handlerClassName
				});
			} catch (Exception e) {
				throw new TreChainedException(TreErrorMessages.EJI_UNKNOWN_HANDLER, new Object[] {
					handlerClassName
				}, e);
			}
		}
		/* Check if the user has specified a Java charset. If not, then
		 * temporarily keep the default one. We will later ask the
		 * server and use whatever charachter set the operator has.
		 */
		
		String javaCharset = props.getProperty(EjiProperties.PROPERTY_CHARSET);
		// Without a Charset property the platform default encoding is used for now and userCharset
		// is cleared, which later makes the connect methods ask the server for the operator's
		// charset.
		if (javaCharset == null) { 
			userCharset = false;
			// An OutputStreamWriter built without a charset reports the platform default through
			// getEncoding; the in-memory stream is never written to.
			OutputStreamWriter os = new OutputStreamWriter(new ByteArrayOutputStream());
			javaCharset = os.getEncoding();
		}
		try {
			// The result goes into the static charset field, so it also becomes the charset for
			// encoders and decoders that any other connection creates from now on.
			charset = Charset.forName(javaCharset);
		} catch (IllegalCharsetNameException icne) {
			// An illegal name and an unsupported one both become error 12154 carrying the name and
			// the original cause.
			throw new TreChainedException(TreErrorMessages.EJI_MSG_BAD_CHARSET,new Object[]{javaCharset}, icne);
		} catch (UnsupportedCharsetException uce) {
			throw new TreChainedException(TreErrorMessages.EJI_MSG_BAD_CHARSET,new Object[]{javaCharset}, uce);
		}

		// The charset is only resolved after the handler has been constructed, so a handler
		// failure leaves the previous static charset in place.
		return t;
	}

	/**
	 * This method creates a TreCallMsgEncode object for the connection object.
	 * <p>
	 * 
	 * @return a TreCallMsgEncode object
	 * @throw TreChainedException
	 */
	protected synchronized TreCallMsgEncode createEncode()
			throws TreChainedException {
		// A one-slot cache: the held encoder is taken out and the slot emptied before use, so two
		// callers never share one; the method is synchronized on this connection together with
		// releaseEncode.
		TreCallMsgEncode ret;
		// see if we can re-use an object from our cache
		if (cachedEncodeMsg != null) {
			ret = cachedEncodeMsg;
			cachedEncodeMsg = null;
			// Clearing drops whatever the previous call left in the buffer before it is reused.
			ret.clear();
		} else {
			// A new encoder captures the static charset current at this moment.
			ret = new TreCallMsgEncode(charset);
		}
		// Tracing starts off for every encoder; treVariantCall switches it on for its own request
		// by calling setTreTrace after this returns.
		ret.setTreTrace(null);

		return ret;
	}

	/**
	 * This method caches a TreCallMsgEncode object from a caller for later
	 * re-use.
	 * <p>
	 * 
	 * @param msg
	 *            TreCallMsgEncode to be cached
	 */
	protected synchronized void releaseEncode(TreCallMsgEncode msg) {
		// synchronize the cache pointer: only set if it did not
		// get assigned another object meanwhile
		if (cachedEncodeMsg == null) {
			// When the slot is already taken the released encoder is simply dropped, so at most
			// one spare is ever kept.
			cachedEncodeMsg = msg;
		}
	}

	/**
	 * This method creates a TreCallMsgDecode object for the connection object.
	 * <p>
	 * 
	 * @return a TreCallMsgDecode object
	 * @throw TreChainedException
	 */
	protected synchronized TreCallMsgDecode createDecode()
			throws TreChainedException {
		// Mirrors createEncode for decoders: reuses the single cached decoder after clearing it,
		// or builds a new one with the static charset.
		TreCallMsgDecode ret;
		// see if we can re-use an object from our cache
		if (cachedDecodeMsg != null) {
			ret = cachedDecodeMsg;
			cachedDecodeMsg = null;
			ret.clear();
		} else {
			ret = new TreCallMsgDecode(charset);
		}
		// treCall attaches the trace only after the reply arrives, so decoders used elsewhere,
		// such as in readFunctionDef and eventCallback, stay untraced. Integers decode as Long
		// until the caller applies useInteger, so a recycled decoder keeps no earlier setting.
		ret.setTreTrace(null);
		ret.setUseInteger(false);

		return ret;
	}

	/**
	 * This method caches a TreCallMsgDecode object from a caller for later
	 * re-use.
	 * <p>
	 * 
	 * @param msg
	 *            TreCallMsgDecode to be cached
	 */
	protected synchronized void releaseDecode(TreCallMsgDecode msg) {
		// synchronize the cache pointer: only set if it did not
		// get assigned another object meanwhile
		if (cachedDecodeMsg == null) {
			// Same one-slot rule as releaseEncode.
			cachedDecodeMsg = msg;
		}
	}

	/**
	 * this method is called when a message encoding is done.
	 * <p>
	 * 
	 * @param msg
	 *            encoded TRE call message
	 * @throws TreChainedException
	 */
	protected void callEncodeEnd(TreCallMsgEncode msg)
			throws TreChainedException {

		// This hook is the completion step treVariantCall uses, so overriding it affects the end
		// of every variant request.
		internalCallEncodeEnd(msg);
	}

	/**
	 * this method is called when the return message of a call is about to be
	 * decoded.
	 * <p>
	 * 
	 * @param msg
	 *            decoded TRE call message
	 * @throws TreChainedException
	 */
	protected void callDecodeBegin(TreCallMsgDecode msg)
			throws TreChainedException {
		// Trace setup happens before internalCallDecodeBegin, which throws when the reply carries
		// a server error.
		if (treTrace != null) {
			treTrace.initParamScan();
		}

		internalCallDecodeBegin(msg);
	}

	/**
	 * this method is called when the return message of a call is finished
	 * decoding.
	 * <p>
	 * 
	 * @param msg
	 *            decoded TRE call message
	 * @throws TreChainedException
	 */
	protected void callDecodeEnd(TreCallMsgDecode msg)
			throws TreChainedException {

		// treVariantCall does not go through this method; it calls internalCallDecodeEnd directly
		// and prints the operation end itself, so the trace end is written once.
		internalCallDecodeEnd(msg);

		if (treTrace != null) {
			treTrace.printOperationEnd();
		}
	}

	/**
	 * This method is called when a TRE call has finished; it ends the traced
	 * operation.
	 * <p>
	 * 
	 * @throws TreChainedException
	 */
	protected void callEnd() throws TreChainedException {

		// Ends the traced operation without touching any message object.
		if (treTrace != null) {
			treTrace.printOperationEnd();
		}
	}

	/**
	 * Common call procedure.
	 * <p>
	 * Sends an encoded TRE request message, receives a reponse, and creates a
	 * decode buffer.
	 * <p>
	 * 
	 * @param aliasName
	 *            alias name for the function
	 * @param flags
	 *            flags for the function
	 * @param encode
	 *            an already encoded TRE call message
	 * @throws TreChainedException
	 * @return TreCallMsgDecode message
	 */
	protected TreCallMsgDecode treCall(String aliasName, int flags,
			TreCallMsgEncode encode) throws TreChainedException {

		// The decoder's own buffer is handed to the handler along with the request; whatever
		// buffer the handler returns is the one installed for decoding.
		TreCallMsgDecode decode = createDecode();

		ByteBuffer buffer = treHandler.doCall(aliasName, flags, encode
				.getBuffer(), decode.getBuffer());
		// The trace is attached after the transport call, so only decoding of the reply is traced
		// through this decoder.
		decode.setTreTrace(treTrace);
		decode.setBuffer(buffer);

		return decode;
	}

	/**
	 * Common asynchronous call procedure.
	 * <p>
	 * Sends an encoded TRE request message and returns immediatly.
	 * <p>
	 * 
	 * @param aliasName
	 *            alias name for the function
	 * @param flags
	 *            flags for the function
	 * @param encode
	 *            an already encoded TRE call message
	 * @throws TreChainedException
	 */
	protected void treAsyncCall(String aliasName, int flags,
			TreCallMsgEncode encode) throws TreChainedException {

		// No decoder is created because an asynchronous call has no reply to read; the encoder
		// stays owned by the caller.
		treHandler.doAsyncCall(aliasName, flags, encode.getBuffer());
	}

	/**
	 * Common TRE Queue call procedure.
	 * <p>
	 * Sends an encoded TRE request message and returns immediatly.
	 * <p>
	 * 
	 * @param queuespaceName
	 *            queuespace of the maildrop for the function
	 * @param aliasName
	 *            alias name for the function
	 * @param flags
	 *            flags for the function
	 * @param encode
	 *            an already encoded TRE call message
	 * @throws TreChainedException
	 */
	protected void treQueueCall(String queuespaceName, String aliasName,
			int flags, TreCallMsgEncode encode) throws TreChainedException {

		// Like treAsyncCall but routed to the named queuespace; no reply is decoded.
		treHandler.doQueueCall(queuespaceName, aliasName, flags, encode
				.getBuffer());
	}

	/**
	 * Common exception handling.
	 * <p>
	 * 
	 * @param t
	 *            thrown object
	 * @throws TreChainedException
	 */
	protected void handleThrowable(Throwable t) throws TreChainedException {

		// The throwable's class and message are recorded and the open traced operation is ended,
		// so a failed call still closes its trace entry.
		if (treTrace != null) {
			treTrace.printParam(t.getClass().getName(), t.getMessage());
			treTrace.printOperationEnd();
		}

		// Never returns normally: errors, runtime exceptions and TreChainedExceptions are rethrown
		// unchanged, and any other throwable is wrapped in 12103 with its class name, message and
		// cause. Code placed after a catch block that calls this therefore runs only when the try
		// succeeded.
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof TreChainedException)
			throw (TreChainedException) t;
		else {
			throw new TreChainedException(TreErrorMessages.EJI_UNEXPECTED_EXCEPT, new Object[] {
				t.getClass().getName(), t.getMessage()
			}, t);
		}
	}

	/**
	 * This method builds the encoded TRE request buffer.
	 * <p>
	 * 
	 * It writes the following items:
	 * <ul>
	 * <li>header
	 * <li>alias name
	 * <li>'same_variant' flag
	 * <li>nr of fixed parameters
	 * <li>start of variable length parameter list
	 * <li>effective date
	 * <li>session cookie
	 * </ul>
	 * <p>
	 * 
	 * @param msg
	 *            the Encode object that contains the request buffer
	 * @param aliasName
	 *            alias name for the function
	 * @param effectiveDate
	 *            effective date for the function call
	 * @throws MsgException
	 */
	protected void internalCallEncodeBegin(TreCallMsgEncode msg,
			String aliasName, Date effectiveDate) throws MsgException {

		// Fields are written positionally, so their order must not change; callers then append
		// their own parameter count followed by the parameters, as readFunctionDef and
		// treVariantCall do.
		msg.encodeHeader();
		msg.encodeString(aliasName);
		msg.encodeInteger(123);
		msg.encodeInteger(1); // no of fixed params
		msg.encodeInteger(0); // size of variable param list
		msg.encodeDate(effectiveDate);
		// Now the session cookie: the operator id when there is no session
		if (getSessionId() < 0) {
			msg.encodeLong(effectiveOperatorId);
		} else {
			msg.encodeLong(sessionKey);
		}
	}

	/**
	 * This method completes the encoding of the TRE request message.
	 * <p>
	 * 
	 * @param msg
	 *            the Encode object that contains the request buffer
	 * @throws MsgException
	 */
	protected void internalCallEncodeEnd(TreCallMsgEncode msg)
			throws MsgException {

		msg.encodeComplete();
	}

	/**
	 * This method starts the decoding of the TRE return message for a TRE call.
	 * <p>
	 * The following items are expected:
	 * <ul>
	 * <li>header
	 * <li>ALIAS_NAME reponse
	 * <li>function id
	 * <li>Nr of IN variables
	 * <li>Nr of OUT variables
	 * <li>Error id
	 * <li>Error message
	 * </ul>
	 * <p>
	 * 
	 * @param msg
	 *            the Decode object that contains the TRE reponse message
	 * @throws TreChainedException
	 */
	protected void internalCallDecodeBegin(TreCallMsgDecode msg)
			throws TreChainedException {

		// Header fields are skipped rather than checked; only the error pair matters here. A
		// non-null error id aborts with TreException 12118 carrying the id and message, so callers
		// only read return values from successful replies.
		msg.decodeHeader();
		msg.skipString(); // alias name
		msg.skipInteger(); // function id
		msg.skipInteger(); // no of in params
		msg.skipInteger(); // no of out params

		// decodeIntegerObject is used so that an absent error id comes back as null rather than as
		// a number.
		Integer error_id = msg.decodeIntegerObject(); // error id
		String error_msg = msg.decodeString(); // error msg
		if (error_id != null) {
			throw new TreException(TreErrorMessages.EJI_TUX_ERROR, new Object[] {
					error_id, error_msg
			}, error_id.intValue());
		}
	}

	/**
	 * This method finishes the decoding of the TRE return message for a TRE
	 * call.
	 * <p>
	 * Nothing is done here.
	 * <p>
	 * 
	 * @param msg
	 *            the Decode object that contains the TRE reponse message
	 * @throws MsgException
	 */
	protected void internalCallDecodeEnd(TreCallMsgDecode msg)
			throws MsgException {

	}

	/**
	 * This method establishes a connection with the TRE.
	 * <p>
	 * Maps to treConnect(userName, password, clientName, 0);
	 * <p>
	 * Uses the parameters provided by the caller.
	 * <p>
	 * 
	 * @param userName
	 *            connection user name
	 * @param password
	 *            connection password
	 * @param clientName
	 *            client name
	 * @throws TreChainedException
	 */
	public void treConnect(String userName, String password, String clientName)
			throws TreChainedException {
		treConnect(userName, password, clientName, 0);
	}

	/**
	 * Map a server charset name to the name of a Java charset
	 * <p>
	 * @throws TreChainedException 
	 */
	protected String JavaCharset_lookup(String charset) throws TreChainedException {
		// Checks run in order on an upper-cased copy of the server name and the first match wins.
		String newCharset;		
		String upperCharset = charset.toUpperCase();
		
		// Both names map to plain ASCII.
		if (upperCharset.equals("646") || upperCharset.equals("ROMAN8"))
			return "US-ASCII";
		
		// Any name containing UTF, for example "utf8" or "UTF16", becomes UTF-8.
		if ( upperCharset.indexOf("UTF") != -1)
			return "UTF-8";
		
		// Only names starting with ISO8859 qualify. The remainder after the last "8859" gets a
		// hyphen unless it already starts with one: "iso8859-15" leaves "-15" and gives
		// "ISO-8859-15", while "ISO88591" leaves "1" and gives "ISO-8859-1".
		int i = upperCharset.indexOf("ISO8859");
		if ( i==0){
			newCharset = upperCharset.substring(upperCharset.lastIndexOf("8859")+4);
			if (newCharset.indexOf("-") == 0){
				return "ISO-8859"+newCharset;
			}else{
				return "ISO-8859-"+newCharset;
			}
		}
		
		// The part after the IBM- prefix is kept under a windows- prefix, so "ibm-1252" becomes
		// "windows-1252".
		i = upperCharset.indexOf("IBM-");
		if ( i==0){
			newCharset = upperCharset.substring(4);
			return "windows-"+newCharset;
		}
		
		// Any name starting with TIS, such as "TIS620", maps to TIS-620.
		i = upperCharset.indexOf("TIS");
		if ( i==0){
			return "TIS-620";
		}
		
		// Anything else is passed on upper-cased; Charset.forName in setCharset then decides
		// whether Java can use it.
		return upperCharset;
		
	}  
	
	
	
	/**
	 * This method sets the charset of the connection to the charset of the 
	 * current operator.
	 * <p>
	 * @throws TreChainedException
	 */
	protected void setCharset() throws TreChainedException {

		// This runs a variant call, so sessionKey must already be set: the function-cache key and
		// the session cookie both come from it.
		try {
			if (treTrace != null) {
				treTrace.printOperation("setCharset");
			}
			
			// The four slots are non-null placeholders; the call writes its output variables back
			// into the array, and afterwards the fourth slot is read as the operator's charset
			// name.
			Long parent_id = new Long(0L);
			String charset_key = new String("");
			Long  root_id = new Long(0L);
			String charset_name = new String("");
			Object paramList[] = {parent_id, charset_key, root_id, charset_name};
			Date effectiveDate = new Date();
			
			treVariantCall("biFunctionFetchOperator&", effectiveDate,
					paramList);
			
			charset_name = (String) paramList[3];
			String newCharsetName = JavaCharset_lookup(charset_name);
			// Overwrites the static charset shared by all connections. A name Java rejects raises
			// IllegalCharsetNameException or UnsupportedCharsetException, both runtime exceptions,
			// which handleThrowable rethrows unchanged.
			charset = Charset.forName(newCharsetName);

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method establishes a connection with the TRE.
	 * <p>
	 * 
	 * @param userName
	 *            connection user name
	 * @param password
	 *            connection password
	 * @param clientName
	 *            client name
	 * @param useWalletPassword
	 *            connection flags
	 */
	public void treConnect(String userName, String password,
			String clientName, int useWalletPassword) throws TreChainedException {

		// The password is not written to the trace.
		try {
			if (treTrace != null) {
				treTrace.printOperation("treConnect");
				treTrace.printParam("UserName", userName);
				treTrace.printParam("ClientName", clientName);
				treTrace.printParam("Flags", Integer
						.toString(useWalletPassword));
				// Shows the charset chosen at construction; it may be replaced further down.
				treTrace.printParam("(using charset ", charset.name() + ")");
			}

			// Order matters: the handler connects first, then the session key is read and the
			// operator id derived from it, and only then can setCharset issue its variant call,
			// which needs both.
			treHandler.doConnect(userName, password, clientName,
					useWalletPassword);
			this.clientName = clientName;
			this.userName = userName;
			// When LogStats was set, every connect registers an event handler and subscribes to
			// "EJI".
			if (logStats) {
				registerLogStatsRequestHandler();
			}
			sessionKey = new Long(treHandler.doGetSessionKey());
			// getRealOperatorId masks the key with 0xfffffff, keeping its low 28 bits: a key of
			// 0x0000000300000005 gives operator id 5.
			effectiveOperatorId = new Long(getRealOperatorId());

			/* If the user has not explicitly specified a charset,
			 * ask for the one of the current operator.
			 */ 
			if(userCharset==false){
				setCharset();
				if (treTrace != null) {
					treTrace.printParam("(using the server's charset ", charset.name()
							+ ")");
				}
			}
			
			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			// Any failure, including one from setCharset after the handler has already connected,
			// goes through handleThrowable; the handler connection is not undone here.
			handleThrowable(t);
		}
	}

	/**
	 * This method establishes a connection with the TRE, passing the passwd
	 * externally.
	 * <p>
	 * Maps to treConnectExternal(userName, externalBlob, clientName, 0);
	 * <p>
	 * 
	 * @param userName
	 *            connection user name
	 * @param externalBlob
	 *            blob containing the wallet password
	 * @param clientName
	 *            client name
	 */
	public void treConnectExternal(String userName, Blob externalBlob,
			String clientName) throws TreChainedException {

		treConnectExternal(userName, externalBlob, clientName, 0);
	}

	/**
	 * This method establishes a connection with the TRE, passing the passwd
	 * externally.
	 * <p>
	 * 
	 * @param userName
	 *            connection user name
	 * @param externalBlob
	 *            blob containing the wallet password
	 * @param clientName
	 *            client name
	 * @param useWalletPassword
	 *            connection flags
	 */
	public void treConnectExternal(String userName, Blob externalBlob,
			String clientName, int useWalletPassword) throws TreChainedException {

		try {
			if (treTrace != null) {
				// Only the client name and flags are traced; neither the user name nor the blob is
				// written.
				treTrace.printOperation("treConnectExernal");
				treTrace.printParam("ClientName", clientName);
				treTrace.printParam("Flags", Integer
						.toString(useWalletPassword));
				treTrace.printParam("(using charset ", charset.name() + ")");
			}

			// Same sequence as treConnect: connect, optional stats registration, session key,
			// operator id, then the optional server charset.
			treHandler.doConnectExternal(userName, externalBlob, clientName,
					useWalletPassword);
			this.clientName = clientName;
			this.userName = userName;
			if (logStats) {
				registerLogStatsRequestHandler();
			}
			sessionKey = new Long(treHandler.doGetSessionKey());
			effectiveOperatorId = new Long(getRealOperatorId());
			if(userCharset==false){
				setCharset();
				if (treTrace != null) {
					treTrace.printParam("(using server charset ", charset.name() + ")");
				}
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method breaks a earlier created connection with the TRE.
	 * <p>
	 * 
	 * @throws TreChainedException
	 */
	public void treDisconnect() throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treDisconnect");
			}

			// sessionKey and effectiveOperatorId keep their values after disconnecting.
			treHandler.doDisconnect();

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method starts a new unit of work.
	 * <p>
	 * Maps to treBegin( (long)writeTimeOut )
	 * <p>
	 * 
	 * @param writeTimeOut
	 *            timeout
	 * @throws TreChainedException
	 */
	public void treBegin(int writeTimeOut) throws TreChainedException {
		// The int is widened, so every int timeout reaches the long overload unchanged.
		treBegin((long) writeTimeOut);
	}

	/**
	 * This method starts a new unit of work.
	 * <p>
	 * 
	 * @param writeTimeOut
	 *            timeout
	 * @throws TreChainedException
	 */
	public void treBegin(long writeTimeOut) throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treBegin");
				treTrace.printParam("TimeOut", Long.toString(writeTimeOut));
			}

			treHandler.doBegin(writeTimeOut);

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method completes the current unit of work.
	 * <p>
	 * 
	 * @throws TreChainedException
	 */
	public void treCommit() throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treCommit");
			}

			treHandler.doCommit();

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method rolls back the current unit of work.
	 * <p>
	 * 
	 * @throws TreChainedException
	 */
	public void treRollback() throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treRollback");
			}

			treHandler.doRollback();

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method reads the function definition corresponding to aliasName.
	 * <P>
	 * The call is done with the session cookie.
	 * <p>
	 * The message sequence is as follows:
	 * <ul>
	 * <li>Build the request message
	 * <li>Encode the request
	 * <li>Send the request
	 * <li>Receive the reponse
	 * <li>Create the decode buffer for the response
	 * <li>Decode the response
	 * </ul>
	 * <p>
	 * 
	 * @param aliasName
	 * @param effectiveDate
	 * @param interfaceNr
	 * @return Vector of TreFuncDef objects
	 * @throws TreChainedException
	 */
	private Vector readFunctionDef(String aliasName, Date effectiveDate,
			boolean interfaceNr) throws TreChainedException {

		// Build the request message (encode)
		TreCallMsgEncode msg = createEncode();
		// Definitions are fetched through this hand-encoded request instead of treVariantCall,
		// because treVariantCall itself looks definitions up here and would recurse. The call's
		// own effective date is the current time, while the requested definition date goes in as a
		// parameter.
		internalCallEncodeBegin(msg, "biFunctionFetchByName&", new Date());

		// 14 is the count of parameters that follow: three inputs (alias, date, interface
		// selector) and eleven list variables sent as null to receive the output columns.
		msg.encodeInteger(14);
		msg.encodeStringParam(aliasName);
		msg.encodeDateParam(effectiveDate);
		// true sends interface number 1; false sends a null selector instead.
		if (interfaceNr) {
			msg.encodeIntegerParam(new Integer(1));
		} else {
			msg.encodeIntegerParam(null);
		}
		msg.encodeIntegerListVariable(null);
		msg.encodeStringListVariable(null);
		msg.encodeDateListVariable(null);
		msg.encodeDateListVariable(null);
		msg.encodeStringListVariable(null);
		msg.encodeStringListVariable(null);
		msg.encodeIntegerListVariable(null);
		msg.encodeStringListVariable(null);
		msg.encodeIntegerListVariable(null);
		msg.encodeUnknownListVariable(null);
		msg.encodeUnknownListVariable(null);
		internalCallEncodeEnd(msg);

		// Send the request and create the decode buffer
		TreCallMsgDecode decode = createDecode();
		// The service name passed to the handler differs from the alias written into the message;
		// the flags value is passed as is.
		ByteBuffer replyBuffer = treHandler.doCall("biFnFetchByName", 4, msg
				.getBuffer(), decode.getBuffer());
		// useInteger must be set on the decoder before any value is read, since it decides whether
		// integers come back as Integer or Long.
		if (this.useInteger) {
			decode.setUseInteger(true);
		}
		decode.setBuffer(replyBuffer);

		// Decode the response (decode)
		internalCallDecodeBegin(decode);

		Number listSize;

		// The return value is the number of definitions; Number lets the later code call intValue
		// whichever boxed type the decoder produced.
		if (useInteger) {
			listSize = decode.decodeIntegerParam();
		} else {
			listSize = decode.decodeLongParam();
		}

		// The output-variable count is skipped rather than checked against the eleven lists that
		// follow.
		decode.skipInteger(); // no of fixed parameters

		// The eleven lists arrive in the order they were requested and are read positionally; the
		// function and both date lists are read only to move past them. The second argument is the
		// element type code, the same codes the parameter switch in treVariantCall uses.
		List interfaceNrList = decode.decodeListParam(null,
				TreCallMsg.TRE_LONG); // interface_nr
		decode.decodeListParam(null, TreCallMsg.TRE_STRING); // function
		decode.decodeListParam(null, TreCallMsg.TRE_DATETIME); // effective_date
		decode.decodeListParam(null, TreCallMsg.TRE_DATETIME); // cancel_date
		List aliasNameList = decode.decodeListParam(null,
				TreCallMsg.TRE_STRING); // alias_name_varray
		List serviceNameList = decode.decodeListParam(null,
				TreCallMsg.TRE_STRING); // service_name_varray
		List flagsList = decode.decodeListParam(null,
				TreCallMsg.TRE_LONG); // load_flags_varray
		List queuespaceNameList = decode.decodeListParam(null,
				TreCallMsg.TRE_STRING); // queuespace_name_varray
		List typeList = decode.decodeListParam(null,
				TreCallMsg.TRE_LONG); // type_varray

		// Each element of the two parameter lists is later cast to a List holding one definition's
		// parameters.
		List in_parm_list = decode.decodeListParam(null,
				TreCallMsg.TRE_UNKNOWN); 
		List out_parm_list = decode.decodeListParam(null,
				TreCallMsg.TRE_UNKNOWN);

		internalCallDecodeEnd(decode);

		// The size is checked only after the whole reply has been decoded: 0 raises 3616 and a
		// negative value 3626, both naming the alias.
		if (listSize.intValue() < 1) {
			if (listSize.intValue() == 0) {
				throw new TreChainedException(TreErrorMessages.TRE_FUNC_NOT_EXIST, new Object[] {
					aliasName
				});
			}
			throw new TreChainedException(TreErrorMessages.TRE_FUNC_NO_AUTH, new Object[] {
				aliasName
			});
		}

		// Create and populate the TreFuncDef objects, one per interface
		// definition

		Vector retVector = new Vector();

		// The lists are parallel: index i of each describes the i-th definition, so every list
		// must hold at least listSize entries.
		for (int i = 0; i < listSize.intValue(); i++) {
			TreFuncDef f = new TreFuncDef();

			// The stored function name has its type suffix removed, so "fetch&[]" becomes "fetch";
			// the per-function threshold setter compares against this form.
			f
					.setFunctionName(stripTypeChars(aliasName));
			// Every definition records the operator id taken from the current session key.
			f.setOperatorId(new Long(getRealOperatorId()));
			f.setInterfaceNr((short) ((Number) interfaceNrList.get(i))
					.intValue());
			f.setAliasName((String) aliasNameList.get(i));
			f.setServiceName((String) serviceNameList.get(i));
			f.setQueuespaceName((String) queuespaceNameList.get(i));
			// A null flags entry rejects the whole lookup with 12104, since treVariantCall uses
			// the flags to decide how the call is sent.
			if (flagsList.get(i) == null) {
				throw new TreChainedException(TreErrorMessages.EJI_NOT_REMOTE, new Object[] {
					aliasName
				});
			}
			f.setFlags(((Number) flagsList.get(i)).intValue());
			f.setType(((Number) typeList.get(i)).intValue());
			f.setParms((List) in_parm_list.get(i), (List) out_parm_list
							.get(i));

			retVector.add(f);
		}

		return retVector;
	}

	/**
	 * 
	 * This method retrieves the interface number 1 TreFuncDef object for
	 * aliasName.
	 * <p>
	 * 
	 * @param aliasName
	 *            function alias name
	 * @param effectiveDate
	 *            effective date
	 * @return the interface 1 TreFuncDef
	 * @throws TreChainedException
	 */
	public TreFuncDef getFunctionDef(String aliasName, Date effectiveDate)
			throws TreChainedException {

		// no need to see other interfaces, we return interface 1
		Vector defs = getFunctionDefVector(aliasName, effectiveDate, true);

		// The vector always holds at least one entry, because readFunctionDef throws when the
		// server reports none.
		return (TreFuncDef) defs.get(0);
	}

	/**
	 * Get the function definitions to inspect their parameters. If we already
	 * know about the function, then we just return the definition that we have
	 * kept. Otherwise we fetch it from the TRE.
	 * <p>
	 * Note: the cache key does not include the effective date.
	 * 
	 * 
	 * @param aliasName
	 *            name of TRE function call
	 * @param effectiveDate
	 *            date from when we want to information active
	 * @param interfaceNr
	 *            if true, interface 1 is requested
	 * @return Vector of function_def records
	 * @throws TreChainedException
	 */
	public Vector getFunctionDefVector(String aliasName, Date effectiveDate,
			boolean interfaceNr) throws TreChainedException {
		// Key example: alias "biStatusClient&", operator 5 and interfaceNr true give
		// "biStatusClient&5true". The map is static, so connections with the same operator share
		// definitions and their statistics.
		String operatorName = Long.toString(getRealOperatorId());
		String cacheKey = aliasName + operatorName + Boolean.toString(interfaceNr);
		Vector funcDefs = (Vector) funcCache.get(cacheKey);

		// Lookup and store are separate Hashtable operations, so concurrent misses may each fetch
		// the definition, and the later put replaces the earlier vector.
		if (funcDefs == null) {
			funcDefs = readFunctionDef(aliasName, effectiveDate, interfaceNr);
			funcCache.put(cacheKey, funcDefs);
		}
		return funcDefs;
	}

	/**
	 * getFunctionReturnType returns the alias types of the functions return
	 * value, derived from the type characters at the end of the name.
	 * 
	 * @param functionName
	 *            Function call name
	 */
	public int getFunctionReturnType(String functionName) {
		// A "[]" suffix adds 64 and "{}" adds 128, and the type character is then the one before
		// the two suffix characters. "list&[]" gives 64 + 1 = 65, "name$" gives 4, and an
		// unrecognised last character such as 'x' counts as 2. An empty name, or a suffixed name
		// shorter than three characters, makes charAt throw.
		int retval = 0;
		int len = functionName.length();

		char lastChar = functionName.charAt(len - 1);
		if (lastChar == ']') {
			retval = TreCallMsg.TRE_ARRAY;
			lastChar = functionName.charAt(len - 3);
		} else if (lastChar == '}') {
			retval = TreCallMsg.TRE_HASH;
			lastChar = functionName.charAt(len - 3);
		}

		switch (lastChar) {
			case '&':
				retval += TreCallMsg.TRE_LONG;
				break;
			case '@':
				retval += TreCallMsg.TRE_BLOB;
				break;
			case '$':
				retval += TreCallMsg.TRE_STRING;
				break;
			case '?':
				retval += TreCallMsg.TRE_UNKNOWN;
				break;
			case '~':
				retval += TreCallMsg.TRE_DATETIME;
				break;
			default:
				retval += TreCallMsg.TRE_DOUBLE;
		}
		return retval;
	}

	/**
	 * Each overload only adapts its container to a TreParamAccessor; matching, encoding and
	 * writing outputs back are shared by all three.
	 */
	public Object treVariantCall(String aliasName, Date effectiveDate,
			Object paramList[]) throws TreChainedException {
		return treVariantCall(aliasName, effectiveDate,
				new TreArrayParamAccessor(paramList));
	}

	public Object treVariantCall(String aliasName, Date effectiveDate,
			Map paramMap) throws TreChainedException {
		return treVariantCall(aliasName, effectiveDate,
				new TreMapParamAccessor(paramMap));
	}

	public Object treVariantCall(String aliasName, Date effectiveDate,
			List paramList) throws TreChainedException {
		return treVariantCall(aliasName, effectiveDate,
				new TreListParamAccessor(paramList));
	}

	/**
	 * Always throws 12115 with the zero-based parameter index, the alias and the expected Java
	 * type name; callers treat it as never returning.
	 */
	protected void throwParamException(String aliasName, int idx,
			String paramType) throws TreChainedException {

		throw new TreChainedException(TreErrorMessages.EJI_BAD_PARAM, new Object[] {
				Integer.toString(idx), aliasName, paramType
		});
	}

	/**
	 * Selects the function definition matching the given parameters, encodes
	 * the call, sends it and decodes the return value and output parameters.
	 */
	protected Object treVariantCall(String aliasName, Date effectiveDate,
			TreParamAccessor paramAccessor) throws TreChainedException {
		// Timing values are doubles holding milliseconds from System.currentTimeMillis, and the
		// lengths are message sizes in the encoder's and decoder's units.
		Object retval = null;
		TreFuncDef treFuncDef = null;
		double beginCalltime = 0.0;
		double responseLength = 0.0;
		double requestLength = 0.0;

		TreCallMsgEncode encode = null;
		TreCallMsgDecode decode = null;

		try {
			// Definitions are always requested with the interface flag true, so every cache key
			// used here ends in "true".
			Vector retVector = getFunctionDefVector(aliasName, effectiveDate,
					true);

			TreParmDef inParms[] = null;
			// Candidates are tried in the order the server returned them and the first that fits
			// wins. A mismatch only throws on the last candidate; earlier ones move on to the
			// next, so a reported error always concerns the last definition.
			for (int def_idx = 0; def_idx < retVector
					.size(); def_idx++) {
				boolean lastLoop = (def_idx == (retVector.size() - 1));

				treFuncDef = (TreFuncDef) retVector
						.get(def_idx);
				inParms = treFuncDef.getParms();

				boolean checkForVList;
				// A fixed-size container must supply exactly as many values as the definition has
				// parameters, and a variable-size one may supply fewer but never more. A
				// definition with 4 parameters rejects 3 values from a fixed container but accepts
				// them from a variable one.
				if (paramAccessor.sizeIsFixed()) {
					checkForVList = false;
				} else {
					checkForVList = true;
				}
				if ((!checkForVList && (paramAccessor
						.getSize() != inParms.length))
						|| (checkForVList && (paramAccessor.getSize() > inParms.length))) {
					// For a non-last candidate nothing happens here; the else branch is skipped
					// and the loop moves on.
					if (lastLoop) {
						throw new TreChainedException(
								TreErrorMessages.EJI_BAD_NUM_PARAMS,
								new Object[] {
										aliasName,
										Integer.toString(inParms.length),
										Integer.toString(paramAccessor.getSize())
								});
					}
				} else {
					// For array or map definitions the scalar type implied by the alias suffix
					// must equal the definition's type unless that type is 16. "fetch&[]" gives
					// 65, minus 64 is 1, so an array definition of type 4 is skipped while type 1
					// or 16 is kept.
					if (treFuncDef.isArray()
							|| treFuncDef.isHash()) {
						int funcParamType = treFuncDef
								.getType();
						int funcRetType = getFunctionReturnType(aliasName);
						if (treFuncDef.isArray()) {
							funcRetType -= TreCallMsg.TRE_ARRAY;
						} else if (treFuncDef.isHash()) {
							funcRetType -= TreCallMsg.TRE_HASH;
						}

						if (funcParamType != TreCallMsg.TRE_UNKNOWN
								&& funcRetType != funcParamType) {
							if (lastLoop) {
								throw new TreChainedException(
										TreErrorMessages.EJI_FUNC_RETURN_TYPE,
										new Object[] {
											aliasName
										});
							}
							continue;
						}
					}

					int varCount = 0; 
					int paramCount = 0; 
					boolean foundMatch = true;
					for (int parm_idx = 0; parm_idx < inParms.length; parm_idx++) {
						TreParmDef inParm = inParms[parm_idx];

						if (inParm.isVar()) {
							varCount++;
						}

						Object paramObj = null;
						// A parameter the container does not supply stays null and passes every
						// type check; paramCount records how many were actually supplied.
						if (paramAccessor.hasParam(parm_idx, inParm)) {
							paramObj = paramAccessor.getParam(parm_idx, inParm);
							paramCount++;
						} 

						// Array parameters need a List and map parameters a Map; scalars are
						// checked by type code. Type 1 accepts Integer or Long, type 16 accepts
						// anything that is not a List or Map, and an unrecognised code throws
						// 12107 at once, even on a non-last candidate.
						if (inParm.isArray()) {
							if (paramObj != null && !(paramObj instanceof List)) {
								if (lastLoop) {
									throwParamException(aliasName, parm_idx,
											"List");
								}
								foundMatch = false;
							}
						} else if (inParm.isHash()) {
							if (paramObj != null && !(paramObj instanceof Map)) {
								if (lastLoop) {
									throwParamException(aliasName, parm_idx,
											"Map");
								}
								foundMatch = false;
							}
						} else {
							switch (inParm.getType()) {
								case TreCallMsg.TRE_LONG:
									if (paramObj != null
											&& (!(paramObj instanceof Integer)) 
											&& (!(paramObj instanceof Long))) {
										if (lastLoop) {
											throwParamException(aliasName,
													parm_idx, "Integer");
										}
										foundMatch = false;
									}
									break;
								case TreCallMsg.TRE_DOUBLE:
									if (paramObj != null
											&& (!(paramObj instanceof Double))) {
										if (lastLoop) {
											throwParamException(aliasName,
													parm_idx, "Double");
										}
										foundMatch = false;
									}
									break;
								case TreCallMsg.TRE_STRING:
									if (paramObj != null
											&& (!(paramObj instanceof String))) {
										if (lastLoop) {
											throwParamException(aliasName,
													parm_idx, "String");
										}
										foundMatch = false;
									}
									break;
								case TreCallMsg.TRE_DATETIME:
									if (paramObj != null
											&& (!(paramObj instanceof Date))) {
										if (lastLoop) {
											throwParamException(aliasName,
													parm_idx, "Date");
										}
										foundMatch = false;
									}
									break;
								case TreCallMsg.TRE_BLOB:
									if (paramObj != null
											&& (!(paramObj instanceof Blob))) {
										if (lastLoop) {
											throwParamException(aliasName,
													parm_idx, "Blob");
										}
										foundMatch = false;
									}
									break;
								case TreCallMsg.TRE_UNKNOWN:
									if (paramObj != null
											&& ((paramObj instanceof List) || (paramObj instanceof Map))) {
										if (lastLoop) {
											throwParamException(aliasName,
													parm_idx, "Unknown");
										}
										foundMatch = false;
									}
									break;
								default: 
									throw new TreChainedException(TreErrorMessages.EJI_BAD_PARAM_TYPE,
											new Object[] {
													Integer.toString(inParm
															.getType()),
													aliasName
											});
							} 
						} 
						// The first mismatching parameter ends the scan of this candidate.
						if (!foundMatch) {
							break;
						}

					}

					// Every supplied value must be consumed: a container holding values the
					// definition never reads leaves paramCount below its size and rejects the
					// candidate, with 12108 on the last one.
					if (!foundMatch || paramCount != paramAccessor
							.getSize()) {
						if (lastLoop) {
							throw new TreChainedException(TreErrorMessages.EJI_BAD_PARAMS_PASSED,
									new Object[] {
										aliasName
									});
						}
					} else {
						// Leaving the loop here keeps treFuncDef and inParms pointing at the
						// chosen definition for the encoding step.
						break;
					}
				}

			} 

			// The chosen definition is given to the trace before the operation is opened.
			if (treTrace != null) {
				treTrace.setFunctionDef(treFuncDef);
				treTrace.printOperation("treVariantCall");
				treTrace.printParam("FunctionName", aliasName);
				treTrace.printParam("EffectiveDate", Msg
						.dateToString(effectiveDate));
			}

			encode = createEncode();
			encode.setTreTrace(treTrace);

			// The definition's own alias is sent, not the caller's name with its type suffixes.
			internalCallEncodeBegin(encode, treFuncDef.getAliasName(),
					effectiveDate);
			// The definition's parameter count is written, so parameters the caller left out are
			// still sent, as nulls.
			encode.encodeInteger(inParms.length);

			int var_cnt = 0;
			for (int i = 0; i < inParms.length; i++) {
				TreParmDef inParm = inParms[i];

				// var_cnt counts parameters flagged as variables; the reply must later carry
				// exactly that many output values.
				boolean isVar = inParm.isVar();
				if (isVar) {
					var_cnt++;
				}

				// Each value is type-checked again on the path that actually encodes it, with the
				// same rules as the selection loop; codes without a case, including 16, go through
				// encodeUnknownParam.
				Object param = paramAccessor.getParam(i, inParm);
				if (inParm.isArray()) {
					if (param != null && !(param instanceof List)) {
						throwParamException(aliasName, i,
								"List");
					} else {
						encode.encodeListParam((List) param,
								inParm.getType(), isVar);
					}
				} else if (inParm.isHash()) {
					if (param != null && !(param instanceof Map)) {
						throwParamException(aliasName, i,
								"Map");
					} else {
						encode.encodeMapParam((Map) param,
								inParm.getType(), isVar);
					}
				} else {
					switch (inParm.getType()) {
						case TreCallMsg.TRE_LONG:
							if (param != null
									&& !(param instanceof Integer)
									&& !(param instanceof Long)) {
								throwParamException(aliasName, i,
										"Integer");
							} else {
								encode.encodeIntegerParam((Number) param, isVar);
							}
							break;
						case TreCallMsg.TRE_DOUBLE:
							if (param != null
									&& !(param instanceof Double)) {
								throwParamException(aliasName, i,
										"Double");
							} else {
								encode.encodeDoubleParam((Double) param, isVar);
							}
							break;
						case TreCallMsg.TRE_STRING:
							if (param != null
									&& !(param instanceof String)) {
								throwParamException(aliasName, i,
										"String");
							} else {
								encode.encodeStringParam((String) param, isVar);
							}
							break;
						case TreCallMsg.TRE_DATETIME:
							if (param != null
									&& !(param instanceof Date)) {
								throwParamException(aliasName, i,
										"Date");
							} else {
								encode.encodeDateParam((Date) param, isVar);
							}
							break;
						case TreCallMsg.TRE_BLOB:
							if (param != null
									&& !(param instanceof Blob)) {
								throwParamException(aliasName, i,
										"Blob");
							} else {
								encode.encodeBlobParam((Blob) param, isVar);
							}
							break;
						default: 
							encode.encodeUnknownParam(param, isVar);
							break;
					}
				}
			}
			// callEncodeEnd is used instead of internalCallEncodeEnd so subclasses can hook the
			// completion of the request.
			callEncodeEnd(encode);

			// Request length and start time are captured only while statistics are on; otherwise
			// setStats is never reached.
			if (stats) {
				// Calculate the request length
				requestLength = encode.getMessageLength();

				// Start calulating the call time
				beginCalltime = System.currentTimeMillis();
			}

			int flags = treFuncDef.getFlags();
			// flag 1: asynchronous call, flag 2: queued call
			if ((flags & TreFuncDef.TRE_ASYNC) != 0) {
				treAsyncCall(treFuncDef.getServiceName(), flags, encode);
			} else if ((flags & TreFuncDef.TRE_QUEUE) != 0) {
				treQueueCall(treFuncDef.getQueuespaceName(), treFuncDef
						.getServiceName(), flags, encode);
			} else {
				// Synchronous calls go to the definition's service name and return a decoder
				// holding the reply.
				decode = treCall(treFuncDef.getServiceName(), flags, encode);

				if (stats) {
					responseLength = decode.getMessageLength();
				}

				// Check if useInteger set,if yes set TreCallMsgDecode.useInteger
				if (this.useInteger) {
					decode.setUseInteger(true);
				}

				// Throws on a server error id before any value is read.
				callDecodeBegin(decode);

				// The return value is decoded first, in the definition's shape and type code;
				// retval is still null here, so no existing container is passed in.
				if (treFuncDef.isArray()) {
					retval = decode.decodeListParam((List) retval, treFuncDef
							.getType());
				} else if (treFuncDef.isHash()) {
					retval = decode.decodeMapParam((Map) retval, treFuncDef
							.getType());
				} else {
					switch (treFuncDef.getType()) {
						case TreCallMsg.TRE_STRING:
							retval = decode.decodeStringParam();
							break;
						case TreCallMsg.TRE_LONG:
							// Integer results follow the useInteger setting: Integer when set,
							// Long otherwise.
							if (this.useInteger) {
								retval = decode.decodeIntegerParam();
							} else {
								retval = decode.decodeLongParam();
							}
							break;
						case TreCallMsg.TRE_DOUBLE:
							retval = decode.decodeDoubleParam();
							break;
						case TreCallMsg.TRE_DATETIME:
							retval = decode.decodeDateParam();
							break;
						case TreCallMsg.TRE_BLOB:
							retval = decode.decodeBlobParam();
							break;
						case TreCallMsg.TRE_UNKNOWN:
							retval = decode.decodeUnknownParam();
							break;
						default:
							// Any other return type code raises 12109.
							throw new TreChainedException(TreErrorMessages.EJI_BAD_THP_RESPONSE, (Object[]) null);
					}
				}

				// The reply states how many output values follow; a count that differs from
				// var_cnt raises 12105 with the expected and received numbers before any caller
				// container is changed.
				int outParmNr = decode.decodeInteger();
				if (outParmNr != var_cnt) {
					throw new TreChainedException(TreErrorMessages.EJI_BAD_NUM_PARAMS, new Object[] {
							aliasName, Integer.toString(var_cnt),
							Integer.toString(outParmNr)
					});
				}

				// Output values come back in parameter order, only for variable parameters. The
				// caller's current List or Map is handed to the decoder and the result is stored
				// back through the accessor, so the caller's containers receive the new values.
				for (int i = 0; i < inParms.length; i++) {
					TreParmDef inParm = inParms[i];
					if (inParm.isVar()) {
						if (inParm.isArray()) {
							List tmplist = (List) paramAccessor.getParam(i,
									inParm);
							tmplist = decode.decodeListParam(
									tmplist, inParm
											.getType());
							paramAccessor.setParam(tmplist, i, inParm);
						} else if (inParm.isHash()) {
							Map tmpmp = (Map) paramAccessor.getParam(i,
									inParm);
							tmpmp = decode.decodeMapParam(
									tmpmp, inParm.getType());
							paramAccessor.setParam(tmpmp, i, inParm);
						} else {
							Object tmpObj = decode.decodeScalarParam(inParm
									.getType());
							paramAccessor.setParam(tmpObj, i, inParm);
						}
					}
				}

				internalCallDecodeEnd(decode);
			}

			// Elapsed milliseconds and both message lengths are added to the chosen definition,
			// which lives in the static cache. For asynchronous and queued calls the response
			// length stays 0.
			if (stats) {
				// Update the function statistics
				treFuncDef.setStats(
						System.currentTimeMillis() - beginCalltime, requestLength,
						responseLength);
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		// Encoder and decoder go back to their caches only after success; handleThrowable always
		// throws, so on failure they are left for garbage collection.
		if (encode != null) {
			releaseEncode(encode);
		}
		if (decode != null) {
			releaseDecode(decode);
		}

		return retval;
	}

	/**
	 * This method raises an event.
	 * <p>
	 * 
	 * @param eventName
	 * @param errorId
	 * @param errorMsg
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 * @param param5
	 * @throws MsgException
	 */
	public void treEventPost(String eventName, Integer errorId,
			String errorMsg, String param1, String param2, String param3,
			String param4, String param5) throws TreChainedException {

		// The Integer id is converted to Long; a null errorId fails with NullPointerException
		// before anything is sent.
		treEventPost(eventName, new Long(errorId.intValue()), errorMsg, param1,
				param2, param3, param4, param5);
	}

	/**
	 * This method raises an event.
	 * <p>
	 * 
	 * @param eventName
	 * @param errorId
	 * @param errorMsg
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 * @param param5
	 * @throws MsgException
	 * @throws TreChainedException
	 */
	public void treEventPost(String eventName, Long errorId, String errorMsg,
			String param1, String param2, String param3, String param4,
			String param5) throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventPost");
				treTrace.printParam("EventName", eventName);
				treTrace.printName("ErrorId");
				treTrace.printValue(errorId);
				treTrace.printParam("ErrorMsg", errorMsg);
				treTrace.printParam("Param1", param1);
				treTrace.printParam("Param2", param2);
				treTrace.printParam("Param3", param3);
				treTrace.printParam("Param4", param4);
				treTrace.printParam("Param5", param5);
			}

			// The payload is a seven-element list of id, message and five parameters, encoded with
			// unknown element types after the header and the event name.
			List tmpList = new ArrayList(7);
			tmpList.add(errorId);
			tmpList.add(errorMsg);
			tmpList.add(param1);
			tmpList.add(param2);
			tmpList.add(param3);
			tmpList.add(param4);
			tmpList.add(param5);

			TreCallMsgEncode msg = createEncode();

			msg.encodeHeader();
			msg.encodeString(eventName);
			msg.encodeUnknownListParam(tmpList);
			msg.encodeComplete();

			treHandler.doEventPost(eventName, msg.getBuffer());

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}

			// The encoder is released only when posting succeeded.
			releaseEncode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method raises an event.
	 * <p>
	 * 
	 * @param eventName
	 * @param paramList
	 * @throws MsgException
	 * @throws TreChainedException
	 */
	public void treEventPostx(String eventName, List paramList)
			throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventPostx");
				treTrace.printParam("EventName", eventName);
				treTrace.printName("ParamList");
				treTrace.printValue(paramList);
			}

			TreCallMsgEncode msg = createEncode();

			msg.encodeHeader();
			msg.encodeString(eventName);
			// The caller's list is sent as is, so it may have any length.
			msg.encodeUnknownListParam(paramList);
			msg.encodeComplete();

			treHandler.doEventPost(eventName, msg.getBuffer());

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}

			releaseEncode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * this method raises an event and waits for completion of the event.
	 * 
	 * @param eventName
	 * @param errorId
	 * @param errorMsg
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 * @param param5
	 * @throws MsgException
	 * @throws TreChainedException
	 */
	public int treEventPostWait(String eventName, Integer errorId,
			String errorMsg, String param1, String param2, String param3,
			String param4, String param5) throws TreChainedException {

		// Subscriber counts above Integer.MAX_VALUE raise 12123; other values are narrowed by the
		// cast.
		long l = treEventPostWait(eventName,
				new Long(errorId.intValue()), errorMsg, param1, param2, param3,
				param4, param5);

		if (l > Integer.MAX_VALUE) {
			throw new MsgException(TreErrorMessages.EJI_MSG_TRE_LONG, new Object[] {
				new Long(l)
			});
		}

		return (int) l;
	}

	/**
	 * this method raises an event and waits for completion of the event.
	 * 
	 * @param eventName
	 * @param errorId
	 * @param errorMsg
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 * @param param5
	 * @throws MsgException
	 * @throws TreChainedException
	 */
	public long treEventPostWait(String eventName, Long errorId,
			String errorMsg, String param1, String param2, String param3,
			String param4, String param5) throws TreChainedException {
		long retval = 0;

		try {
                        if (treTrace != null) {
                                treTrace.printOperation("treEventPostWait");
                                treTrace.printParam("EventName", eventName);
                                treTrace.printName("ErrorId");
                                treTrace.printValue(errorId);
                                treTrace.printParam("ErrorMsg", errorMsg);
                                treTrace.printParam("Param1", param1);
                                treTrace.printParam("Param2", param2);
                                treTrace.printParam("Param3", param3);
                                treTrace.printParam("Param4", param4);
                                treTrace.printParam("Param5", param5);
                        }

			List tmpList = new ArrayList(7);
			tmpList.add(errorId);
			tmpList.add(errorMsg);
			tmpList.add(param1);
			tmpList.add(param2);
			tmpList.add(param3);
			tmpList.add(param4);
			tmpList.add(param5);

			TreCallMsgEncode msg = createEncode();

			msg.encodeHeader();
			msg.encodeString(eventName);
			msg.encodeUnknownListParam(tmpList);
			msg.encodeComplete();

			// The handler's result is what the trace records as the number of subscribers.
			retval = treHandler.doEventPostWait(eventName, msg.getBuffer());

                        if (treTrace != null) {
                                treTrace.printReturnParam("NrSubscribers", Long.toString(retval));
                                treTrace.printOperationEnd();
                        }

			releaseEncode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}

		return retval;
	}

	/**
	 * this method raises an event and waits for completion of the event.
	 * 
	 * @param eventName
	 * @param paramList
	 * @throws MsgException
	 * @throws TreChainedException
	 */
	public long treEventPostWaitx(String eventName, List paramList)
			throws TreChainedException {
		long retval = 0;

		try {
                        if (treTrace != null) {
                                treTrace.printOperation("treEventPostWaitx");
                                treTrace.printParam("EventName", eventName);
                                treTrace.printName("ParamList");
                                treTrace.printValue(paramList);
                        }

			TreCallMsgEncode msg = createEncode();

			msg.encodeHeader();
			msg.encodeString(eventName);
			msg.encodeUnknownListParam(paramList);
			msg.encodeComplete();

			retval = treHandler.doEventPostWait(eventName, msg.getBuffer());

                        if (treTrace != null) {
                                treTrace.printReturnParam("NrSubscribers", Long.toString(retval));
                                treTrace.printOperationEnd();
                        }

			releaseEncode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}

		return retval;
	}

	/**
	 * This method subscribes to an event.
	 * <p>
	 * 
	 * @param eventName
	 * @throws TreChainedException
	 */
	public long treEventSubscribe(String eventName) throws TreChainedException {

		long retval = 0L;
		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventSubscribe");
				treTrace.printParam("EventPattern", eventName);
			}

			// The returned handle is the value treEventUnsubscribe expects.
			retval = treHandler.doEventSubscribe(eventName);

			if (treTrace != null) {
				treTrace.printReturnParam("SubscribeHandle", Long
						.toString(retval));
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return retval;
	}

	/**
	 * This method unsubscribes from an event for a given handle.
	 * <p>
	 * 
	 * @param subscribeHandle
	 * @throws TreChainedException
	 */
	public void treEventUnsubscribe(int subscribeHandle)
			throws TreChainedException {
		// The int handle is widened to long unchanged.
		treEventUnsubscribe((long) subscribeHandle);
	}

	/**
	 * This method unsubscribes from an event for a given handle.
	 * <p>
	 * 
	 * @param subscribeHandle
	 * @throws TreChainedException
	 */
	public void treEventUnsubscribe(long subscribeHandle)
			throws TreChainedException {
		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventUnsubscribe");
				treTrace.printParam("SubscribeHandle", Long
						.toString(subscribeHandle));
			}

			treHandler.doEventUnsubscribe(subscribeHandle);

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * this method checks if there are callbacks to be called for events that
	 * happend since the last time this call was invoked, or since the creation
	 * timeof the Connection object. If there are any, then they are called.
	 * <p>
	 * 
	 * @return event count
	 * @throws TreChainedException
	 */
	public long treEventCheck() throws TreChainedException {

		long retval = 0L;
		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventCheck");
			}

			retval = treHandler.doEventCheck();

			if (treTrace != null) {
				treTrace.printReturnParam("EventCount", Long.toString(retval));
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return retval;
	}

	/**
	 * This method notifies a client.
	 * <p>
	 * 
	 * @param clientId
	 * @param notification
	 * @param paramList
	 * @throws TreChainedException
	 */
	public void treClientNotify(String clientId, String notification,
			List paramList) throws TreChainedException {
		try {
			if (treTrace != null) {
				treTrace.printOperation("treClientNotify");
				treTrace.printParam("ClientId", clientId);
				treTrace.printParam("NotificationName", notification);
				treTrace.printName("ParamList");
				treTrace.printValue(paramList);
			}

			TreCallMsgEncode msg = createEncode();

			msg.encodeHeader();
			// The notification name takes the place the event name has in event messages; the
			// layout is otherwise the same.
			msg.encodeString(notification);
			msg.encodeUnknownListParam(paramList);
			msg.encodeComplete();

			treHandler.doClientNotify(clientId, msg.getBuffer());

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}

			releaseEncode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * this method notifies a client and waits.
	 * 
	 * @param clientId
	 * @param notification
	 * @param paramList
	 * @throws MsgException
	 * @throws TreChainedException
	 */
	public void treClientNotifyWait(String clientId, String notification,
			List paramList) throws TreChainedException {
		try {
			if (treTrace != null) {
				treTrace.printOperation("treClientNotifyWait");
				treTrace.printParam("ClientId", clientId);
				treTrace.printParam("NotificationName", notification);
				treTrace.printName("ParamList");
				treTrace.printValue(paramList);
			}

			TreCallMsgEncode msg = createEncode();

			msg.encodeHeader();
			msg.encodeString(notification);
			msg.encodeUnknownListParam(paramList);
			msg.encodeComplete();

			treHandler.doClientNotifyWait(clientId, msg.getBuffer());

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}

			releaseEncode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method installs a callback handler that will be called when an event
	 * was posted.
	 * <p>
	 * 
	 * @param handler
	 * @throws TreChainedException
	 */
	public void treEventSetHandler(TreEventHandler handler)
			throws TreChainedException {
		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventSetHandler");
				treTrace.printParam("EventHandler", handler.getClass()
						.getName()
						+ "@" + Integer.toHexString(handler.hashCode()));
			}

			// Handlers are kept in a set, so registering the same object twice keeps one entry;
			// this connection is installed as the handler's callback each time, which is what
			// routes events into eventCallback.
			eventHandlers.add(handler);
			treHandler.doEventSetCallback(this);

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method removes a callback handler that was installed by
	 * treEventSetHandler().
	 * <p>
	 * 
	 * @param handler
	 * @throws TreChainedException
	 */
	public void treEventRemoveHandler(TreEventHandler handler)
			throws TreChainedException {
		try {
			if (treTrace != null) {
				treTrace.printOperation("treEventRemoveHandler");
				treTrace.printParam("EventHandler", handler.getClass()
						.getName()
						+ "@" + Integer.toHexString(handler.hashCode()));
			}

			// The callback is detached from the handler only when the last registered handler is
			// gone.
			this.eventHandlers.remove(handler);
			if (eventHandlers.isEmpty()) {
				treHandler.doEventSetCallback(null);
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method will be called whenever an event happens.
	 * <p>
	 * It extracts the event name and the parameter list and calls every
	 * registered event handler with them.
	 * <p>
	 * 
	 * @param replyMsg
	 * @throws TreChainedException
	 */
	public void eventCallback(ByteBuffer replyMsg) throws TreChainedException {

		try {
			// The decoder comes from the one-slot cache; useInteger is applied after the header
			// and before any value is read.
			TreCallMsgDecode msg = createDecode();
			msg.setBuffer(replyMsg);
			msg.decodeHeader();
			if (useInteger) {
				msg.setUseInteger(true);
			}
			String eventName = msg.decodeString();
			List paramList = msg.decodeUnknownList(null);

			if (treTrace != null) {
				treTrace.printOperation("eventHandler");

				treTrace.printParam("EventName", eventName);
				treTrace.printName("ParamList");
				treTrace.printValue(paramList);
			}

			// call all registered handlers and pass them the event
			// and parm list
			Iterator it = eventHandlers.iterator();
			TreEventHandler tmpHandler = null;
			while (it.hasNext()) {
				tmpHandler = (TreEventHandler) it.next();
				tmpHandler.handleEvent(eventName, paramList);
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}

			// Released only after every handler has returned.
			releaseDecode(msg);
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method sets a new queue dequeue time.
	 * <p>
	 * 
	 * @param t
	 *            dequeue date
	 * @throws TreChainedException
	 */
	public void treQueueTimeSet(Date t) throws TreChainedException {

		try {
			if (treTrace != null) {
				treTrace.printOperation("treQueueTimeSet");
				treTrace.printParam("DequeueTime", Msg.dateToString(t));
			}

			// The date is converted with Msg.dateToString and passed as a string, the same text
			// shown in the trace.
			treHandler.doQueueTimeSet(Msg.dateToString(t));

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable throwable) {
			handleThrowable(throwable);
		}
	}

	/**
	 * This method switches on tracing and defines the name of the file to which
	 * trace messages will be written.
	 * <p>
	 * 
	 * @param fileName
	 *            name of file to which trace messages will be written
	 * @throws TreChainedException
	 */
	public void treTraceOn(String fileName) throws TreChainedException {
		// Only one trace may be open: a second treTraceOn fails with 12111, and treTraceOff
		// without a trace fails with 12112.
		if (treTrace != null) {
			throw new TreChainedException(TreErrorMessages.EJI_TRACE_ON, (Object[]) null);
		}

		// From here on every operation writes to this trace until treTraceOff.
		treTrace = new TreTrace(fileName);

		treTrace.printOperation("treTraceOn");
		treTrace.printParam("FileName", fileName);
		treTrace.printOperationEnd(false);
	}

	/**
	 * This method switches off tracing.
	 * <p>
	 * The previously defined trace file is closed.
	 * <p>
	 * 
	 * @throws TreChainedException
	 */
	public void treTraceOff() throws TreChainedException {
		if (treTrace == null) {
			throw new TreChainedException(TreErrorMessages.EJI_TRACE_OFF, (Object[]) null);
		}

		treTrace.printOperation("treTraceOff");
		treTrace.printOperationEnd(false);

		treTrace.close();

		// Clearing the field switches off all tracing, since every trace step tests treTrace for
		// null.
		treTrace = null;
	}

	/**
	 * This method echoes a string to the tre.
	 * <p>
	 * 
	 * @param sendString
	 *            string to be echoed by the TRE
	 * @return returned string
	 * @throws TreChainedException
	 */
	public String treEcho(String sendString) throws TreChainedException {

		String replyString = null;

		try {
			// operationCount is fixed at 1, so one echo is sent and the count is not traced.
			int operationCount = 1;
			if (treTrace != null) {
				treTrace.printOperation("treEcho");
				treTrace.printParam("SendString", sendString);
				if (operationCount > 1) {
					treTrace.printParam("OperationCount", Integer
							.toString(operationCount));
				}
			}
			for (int i = 0; i < operationCount; i++) {
				replyString = treHandler.doEcho(sendString);
			}

			if (treTrace != null) {
				treTrace.printReturnParam("ReplyString", replyString);
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return replyString;
	}

	/**
	 * This method returns the operator id.
	 * <p>
	 * 
	 * @return operator id
	 */
	public long treOperatorGetId() {

		// effectiveOperatorId is null before a connect, so calling this earlier throws
		// NullPointerException.
		return this.effectiveOperatorId.longValue();
	}

	/**
	 * This method sets the operator id.
	 * <p>
	 * 
	 * @param operatorId
	 *            new operator id
	 * @throws TreChainedException
	 */
	public void treOperatorSetId(long operatorId) throws TreChainedException {

		// The handler is updated first and the field changes only if that succeeds. The
		// function-cache key and each definition's operator id still come from the session key;
		// this value is sent as the session cookie only when there is no session.
		treHandler.doSetOperatorId(operatorId);
		this.effectiveOperatorId = new Long(operatorId);
	}

	/**
	 * This method switches on statistics generation.
	 */
	public void treStatsOn() {
		// Switching on starts a new statistics date but keeps accumulated counters; only
		// treStatsReset clears them.
		stats = true;
		statsDate = new Date();
	}

	/**
	 * This method switches off statistics generation.
	 */
	public void treStatsOff() {
		stats = false;
		statsDate = null;
	}

	/**
	 * This method resets statistics for all techila functions since the last
	 * reset was called.
	 * <p>
	 * 
	 * @throws TreChainedException
	 */
	public synchronized void treStatsReset() throws TreChainedException {
		try {
			if (treTrace != null) {
				treTrace.printOperation("treStatsReset");
			}

			// keep a new reset date
			if (stats) {
				// The reset date is refreshed only while statistics are on.
				statsDate = new Date();
			}

			// funcCache is static, so this resets the statistics of every cached definition,
			// across all connections and operators.
			Collection coll = funcCache.values();
			Iterator it = coll.iterator();
			List funcDefList = new ArrayList();
			while (it.hasNext()) {
				funcDefList = (List) it.next();
				TreFuncDef fDef;
				for (int i = 0; i < funcDefList.size(); i++) {
					fDef = (TreFuncDef) funcDefList.get(i);
					fDef.resetStats();
				}
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method returns statistics for all techila functions since the last
	 * reset was called.
	 * <p>
	 * 
	 * Creates a List of the statistics Maps in the function cache, holding only
	 * the functions that have been called.
	 * <p>
	 * 
	 * @return statistics list for currently cached functions
	 * @throws TreChainedException
	 */
	public synchronized List treStats() throws TreChainedException {
		List retList = new ArrayList();
		try {
			if (treTrace != null) {
				treTrace.printOperation("treStats");
			}

			// Collects the statistics maps of definitions whose "Calls" entry, which must be a
			// Long, is non-zero; definitions never called are left out.
			Collection coll = funcCache.values();
			Iterator it = coll.iterator();
			List funcDefList = new ArrayList();
			Map funcStats = new HashMap();

			while (it.hasNext()) {
				funcDefList = (List) it.next();
				TreFuncDef fDef;
				for (int i = 0; i < funcDefList.size(); i++) {
					fDef = (TreFuncDef) funcDefList.get(i);
					funcStats = fDef.getStats();
					if (((Long) funcStats.get("Calls")).intValue() != 0) {
						// only increase the size
						// of the ret list if calls have been made
						retList.add(funcStats);
					}
				}
			}
			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return retList;
	}

	/**
	 * This method defines thresholds for the elapsed time statistics of all
	 * Techila functions.
	 * <p>
	 * Resets all statistics!
	 * <p>
	 * 
	 * @param thresholdVector
	 *            thresholds vector containing values in seconds
	 * @throws TreChainedException
	 */
	public void treStatsThresholdsSet(List thresholdVector)
			throws TreChainedException {
		// Statistics are reset even when the new list turns out empty and is therefore ignored.
		treStatsReset();

		// checkThresholds sorts the caller's list in place and runs outside the try, so a
		// non-Double element surfaces as an unwrapped ClassCastException.
		List tmpList = checkThresholds(thresholdVector);
		try {
			if (treTrace != null) {
				treTrace.printOperation("treStatsThresholdsSet");
			}

			// set the new thresholds if not null
			if (tmpList != null) {
				// The global list is copied once and that same copy is handed to every cached
				// definition.
				globalThresholds = new ArrayList(tmpList);
				Collection coll;
				coll = funcCache.values();
				Iterator it = coll.iterator();
				List vt = new ArrayList();
				while (it.hasNext()) {
					vt = (List) it.next();
					for (int j = 0; j < vt.size(); j++) {
						((TreFuncDef) vt.get(j)).setThresholds(globalThresholds);
					}
				}
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * this method defines thresholds for the elapsed time statistics of a
	 * techila functions.
	 * <p>
	 * Resets the statistics if the new thresholds are not equal to the existing
	 * thresholds.
	 * <p>
	 * 
	 * @param functionName
	 *            TRE function
	 * @param interfaceNr
	 *            interface number
	 * @param thresholdVector
	 *            thresholds vector containing values in seconds
	 * @throws TreChainedException
	 */
	public void treStatsThresholdsSet(String functionName, int interfaceNr,
			List thresholdVector) throws TreChainedException {

		// The loop visits every cache entry, so functionName "fetch" with interfaceNr 1 matches
		// definitions stored under any operator; only the first match inside each entry is
		// handled.
		List tmpList = checkThresholds(thresholdVector);

		try {
			if (treTrace != null) {
				treTrace.printOperation("treStatsThresholdsSet");
			}
			// set the new thresholds if not null
			if (tmpList != null) {
				Collection coll;
				coll = funcCache.values();
				Iterator it = coll.iterator();
				TreFuncDef tmpDef;
				List tmpList2 = new ArrayList();

				while (it.hasNext()) {
					tmpList2 = (List) it.next();
					for (int i = 0; i < tmpList2.size(); i++) {
						tmpDef = (TreFuncDef) tmpList2.get(i);
						if (tmpDef.getFunctionName().equals(functionName)
								&& tmpDef.getInterfaceNr() == interfaceNr) {
							// Different thresholds reset the statistics of all cached definitions,
							// not just this one; equal thresholds leave everything as is.
							if (!compareThresholdsList(tmpDef.getThresholds(),
									tmpList)) {
								treStatsReset();
								tmpDef.setThresholds(tmpList);
							}
							break;
						}
					}
				}
			}

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
	}

	/**
	 * This method checks the integrity of threshold lists
	 * <p>
	 * The largest element specified in vector form is discarted when vector size
	 * has more then 6 elements. Negative or zero values will also be discarted.
	 * 
	 * @param l
	 *            threshold vector to check
	 * @return List containing vector with allowable values
	 */
	private List checkThresholds(List l) {
		// [3.0, -1.0, 0.5, 2.0] is sorted to [-1.0, 0.5, 2.0, 3.0] and yields [0.5, 2.0, 3.0].
		// With more than six positive values only the six smallest are kept. Elements must be
		// Doubles, and an empty list returns null, which callers take as no change.
		List retVector = new ArrayList();
		int i = 0, j = 0;

		Collections.sort(l);

		if (l.size() > 0) {
			// discard negative values and discard larger than six nr of
			// elements
			while (i < MAX_NO_THRESHOLDS && j < l.size()) {
				if ((Double) l.get(j) > 0) {
					retVector.add(i, l.get(j));
					i++;
				}
				j++;
			}
		} else {
			// vector misses a minimum of one element
			retVector = null;
		}

		return retVector;
	}

	/**
	 * this method compares two threshold lists after sorting them
	 * 
	 * @param l1
	 *            first threshold list
	 * @param l2
	 *            second threshold list
	 * @return true if equal
	 */
	private boolean compareThresholdsList(List l1, List l2) {
		// Lists of different length are unequal. Both lists are sorted in place before the
		// element-wise compareTo, so the callers' lists change order.
		if (l1.size() == l2.size()) {
			// Sort the vectors for comparison
			Collections.sort(l1);
			Collections.sort(l2);
			for (int i = 0; i < l2.size(); i++) {
				if (((Double) l1.get(i)).compareTo(((Double) l2.get(i))) != 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * this method returns the global statistics thresholds.
	 * 
	 * @return List containing vector with allowable values representing the
	 *         elapsed time in seconds
	 * @throws TreChainedException
	 */
	public List treStatsThresholdsGet() throws TreChainedException {
		// Returns a new empty list while statistics are off, otherwise the live global list itself
		// rather than a copy.
		if (stats == false || globalThresholds == null) {
			return new ArrayList();
		}
		return globalThresholds;
	}

	/**
	 * this method returns the statistics reset date and time.
	 * 
	 * @return Date from when the statistics were last reset or null if not set
	 * @throws TreChainedException
	 */
	public Date treStatsDate() throws TreChainedException {
		if (stats == false) {
			return null;
		}
		return statsDate;
	}

	/**
	 * This method returns JVM statistics for the current connection.
	 * <p>
	 * 
	 * JVM statistics include application runtime memory utilization.
	 * <p>
	 * 
	 * Format of Map structures as follows:
	 * <p>
	 * "FreeMemory"(Double), "TotalMemory"(Double)
	 * <p>
	 * 
	 * @throws TreChainedException
	 */

	public synchronized Map treJVMStats() throws TreChainedException {
		Map retMap = new HashMap();

		try {
			if (treTrace != null) {
				treTrace.printOperation("treJVMStats");
			}

			// Values are bytes as reported by Runtime, boxed as Double.
			double free = Runtime.getRuntime().freeMemory();
			double total = Runtime.getRuntime().totalMemory();
			retMap.put("FreeMemory", new Double(free));
			retMap.put("TotalMemory", new Double(total));

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return retMap;
	}

	/**
	 * This method installs an inner class event handler and subscribes to the
	 * "EJI" events. The statistics are logged whenever such an event asks for
	 * it.
	 */
	protected void registerLogStatsRequestHandler() throws TreChainedException {
		// The anonymous handler ignores the event name and looks only at the first parameter; a
		// first parameter equal to "biTREServerMonitor" triggers logStats.
		this.treEventSetHandler(new TreEventHandler() {
			/**
			 * This method will be called whenever an event happens.
			 * <p>
			 * Logs the statistics when the first parameter of the event is
			 * "biTREServerMonitor".
			 * <p>
			 * 
			 * @param event
			 * @param branch
			 * @throws TreChainedException
			 */
			public void handleEvent(String event, List branch)
					throws TreChainedException {
				try {
					if (TreConnection.this.treTrace != null) {
						TreConnection.this.treTrace
								.printOperation("Stats handleEvent");
						TreConnection.this.treTrace.printValue(branch);
					}

					String ename = null;
					if (branch != null && branch.size() > 0) {
						Object temp = branch.get(0);
						if (temp instanceof String) {
							ename = (String) temp;
							if (ename != null
									&& ename.equals("biTREServerMonitor")) {
								TreConnection.this.logStats();
							}
						}
					}

					if (TreConnection.this.treTrace != null) {
						TreConnection.this.treTrace.printOperationEnd();
					}
				} catch (Throwable t) {
					TreConnection.this.handleThrowable(t);
				}
			}
		});
		// The handler is installed before subscribing, so an "EJI" event arriving right away
		// already has someone to handle it.
		treEventSubscribe("EJI");
	}

	/**
	 * This method returns the connect time of this eji client, as reported by
	 * the TRE for the connected user.
	 * 
	 * @return connect time of the connection
	 * @throws TreChainedException
	 */
	public long treTimeConnected() throws TreChainedException {
		long retval = 0;
		try {
			if (treTrace != null) {
				treTrace.printOperation("treTimeConnected");
			}

			// Five empty lists are passed as output variables and filled by the call; the row
			// whose operator name equals userName supplies the connect time. If userName is not
			// listed, indexOf returns -1 and get throws IndexOutOfBoundsException, which
			// handleThrowable rethrows unchanged.
			ArrayList coupleName = new ArrayList();
			ArrayList operName = new ArrayList();
			ArrayList host = new ArrayList();
			ArrayList connectTime = new ArrayList();
			ArrayList operatorId = new ArrayList();
			Object paramList[] = {
					coupleName, operName, host, connectTime, operatorId
			};

			Date effectiveDate = new Date();
			treVariantCall("biStatusClient&", effectiveDate, paramList);

			retval = ((Number) connectTime.get(operName
					.indexOf(userName))).intValue();

			if (treTrace != null) {
				treTrace.printOperationEnd();
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}

		return retval;
	}

	/**
	 * ElasticJI client: set whether to use the Integer class or Long class for
	 * TYPE_INTEGER, to alleviate precision problems.
	 * 
	 * If UseInteger is set as true, then the deserializer of the tre call
	 * message use the Intereg objectto receive INTEGERS, otherwise as default,
	 * use Long object.
	 * 
	 * 
	 * @param b
	 *            the flag which indicates if we should use the Integer object,
	 *            default is false
	 */
	public void treUseInteger(boolean b) {
		useInteger = b;
	}

	/**
	 * ElasticJI client: This method calls the tre System Function
	 * biMonitorLog& in order to log stats to the TRE.
	 * 
	 * @throws TreChainedException
	 */
	public void logStats() throws TreChainedException {

		// Nothing is sent unless LogStats was enabled in the properties.
		if (logStats == true) {
			// The sixth slot starts as an empty map and is replaced by the filled report map
			// before the call.
			Object[] params = {
					new Date(), "eji_client", ident,
					new Long(treOperatorGetId()), new Integer(0),
					new HashMap()
			};
			Map subMap1 = new HashMap();
			Map subMap2 = new HashMap();
			subMap1.put("OperatorName", userName);
			subMap1.put("ClientName", clientName);
			// Each helper here is a traced operation of its own; treTimeConnected makes a server
			// round trip through treVariantCall.
			subMap1.put("ConnectionTime", new Long(treTimeConnected()));
			subMap2.put("Stats", treStats());
			subMap2.put("StatsDate", treStatsDate());
			subMap2.put("Thresholds", treStatsThresholdsGet());
			subMap1.put("TRE", subMap2);
			subMap1.put("JVM", treJVMStats());
			params[5] = subMap1;
			treVariantCall("biMonitorLog&", new Date(), params);
		}
	}

	protected long getRealOperatorId() {
		// Keeps only the low 28 bits of the key, so 0x0000000300000005 gives 5; sessionKey must
		// have been set by a connect.
		return sessionKey.longValue() & 0xfffffffL;
	}

	protected long getSessionId() {
		// Takes the upper 32 bits by arithmetic shift and subtracts one: an upper word of 0 gives
		// -1, meaning no session, and 3 gives 2.
		return (sessionKey.longValue() >> 32) - 1;
	}

	protected String stripTypeChars(String aliasName) {
		// Drops a "[]" or "{}" suffix when the pair occurs after the first character, then always
		// drops one more character, the type character: "fetch&[]" becomes "fetch" and "fetch$"
		// becomes "fetch". An empty name throws.
		int arrayPos = aliasName.indexOf("[]", 0);
		if (arrayPos < 0) {
			arrayPos = aliasName.indexOf("{}", 0);
		}
		if (arrayPos > 0) {
			aliasName = aliasName.substring(0, aliasName.length() - 2);
		}
		return (aliasName.substring(0, aliasName.length() - 1));
	}

	/**
	 * get the Java default character set, or ISO-8859-1 if it cannot be used.
	 */
	public static Charset getDefaultCharset() {
		OutputStreamWriter tmp = new OutputStreamWriter(
				new ByteArrayOutputStream());
		String defSet = tmp.getEncoding();
		try {
			// Falls back to ISO-8859-1 when the platform encoding name is illegal or unsupported;
			// every Java platform must support ISO-8859-1.
			return Charset.forName(defSet);
		} catch (IllegalCharsetNameException icn) {
		} catch (UnsupportedCharsetException uce) {
		}
		return Charset.forName("ISO-8859-1"); // assume that we can handle
		// this.
	}

	/**
	 * get the character set used for the messages.
	 */
	public static Charset getCharset() {
		// The field is static, so this returns the charset last set by any connection, or null
		// before the first handler is created.
		return charset;
	}

}
