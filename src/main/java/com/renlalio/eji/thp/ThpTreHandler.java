package com.renlalio.eji.thp;

import com.renlalio.eji.tre.Blob;
import com.renlalio.eji.tre.EjiProperties;
import com.renlalio.eji.tre.Messages;
import com.renlalio.eji.tre.MsgDecode;
import com.renlalio.eji.tre.TreAlreadyConnectedException;
import com.renlalio.eji.tre.TreCallMsgEncode;
import com.renlalio.eji.tre.TreChainedException;
import com.renlalio.eji.tre.TreConnection;
import com.renlalio.eji.tre.TreErrorMessages;
import com.renlalio.eji.tre.TreEventCallback;
import com.renlalio.eji.tre.TreHandler;
import com.renlalio.eji.tre.TreNotConnectedException;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Properties;

/** Handles the various TRE commands defined by com.renlalio.eji.tre.TreHandler 
 * when the THP transport is being used. 
 *
 * Specific Properties used: <BR>
 * 		ThpHost <BR>
 * 		ThpPort <BR>
 * 		ThpTimeout <BR>
 * 		ThpInputBufferSize <BR>
 * 		ThpOutputBufferSize <BR>
 * 		AsyncEvents <BR>
 * 		NoWaitAsync <BR>
 */


public class ThpTreHandler implements Runnable, TreHandler {
	
	public static final String PROPERTY_THP_HOST = "ThpHost";
	public static final String PROPERTY_THP_PORT = "ThpPort";
	
	protected int outputBufferSize = 0;
	protected int inputBufferSize = 0;
	protected boolean autoCallback = false;
	private boolean noWaitAsync = false;
	protected Thread workerThread = null;
	protected int socketTimeout = 0;
	protected Socket thpConnection;
	
    protected InetAddress thpAddress;
    protected int thpPort;
    protected LinkedList eventQueue = new LinkedList();
    protected Object writeLock = new Object();
    protected Object expectedResponseLock = new Object();
    protected ThpMsgDecode expectedResponse;
    protected TreEventCallback eventCallback;
    protected ThpMsgEncode cachedEncodeMsg;
    
	
	/**
	 * Instantiates a THP TRE Handler. Extract the necessary connection info and 
	 * validate the arguments.
	 * 
	 * @param properties contains THP specific keywords and values such as host name,
	 * 			port number
	 * @throws TreChainedException if the host or port is missing or the host is unknown
	 */
    public ThpTreHandler(Properties properties) throws TreChainedException {
		int portnum;
		String host;
		
		host = properties.getProperty(PROPERTY_THP_HOST);
		if( host == null ) {
			throw new TreChainedException(TreErrorMessages.EJI_THP_HOST_UNDEF, (Object[])null );
		}
		portnum = getIntProperty( properties, PROPERTY_THP_PORT, -1 );
		if( portnum <= 0 ) {
			throw new TreChainedException(TreErrorMessages.EJI_THP_PORT_UNDEF, (Object[])null );
		}
		try {
			this.thpAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e ) {
			throw new TreChainedException(TreErrorMessages.EJI_THP_SOK_ERR, new Object[]{e.getMessage()}, e);
		}
		this.thpPort = portnum;
		
		socketTimeout = getIntProperty( properties, "ThpTimeout", socketTimeout );
		inputBufferSize = getIntProperty( properties, "ThpInputBufferSize", inputBufferSize );
		outputBufferSize = getIntProperty( properties, "ThpOutputBufferSize", outputBufferSize );
        autoCallback = Boolean.valueOf( properties.getProperty(EjiProperties.PROPERTY_ASYNC_EVENTS, "false") ).booleanValue();
		noWaitAsync = Boolean.valueOf( properties.getProperty("NoWaitAsync", "false") ).booleanValue();
    }

    /**
     * Make a connection to the THP and than complete the logon
     * 
     * @param hostname identifies the target system
     * @param username user name matched to password
     * @param password user password
     * @param servinst service instance to connect to
     * @throws TreChainedException if already connected, the socket cannot be opened or the logon fails
     */
	public void doConnect(String hostname, String username, String password,
			int servinst) throws TreChainedException {
		Thread worker = null;
		
		synchronized( writeLock ) {
			if( this.workerThread != null ) 
				throw new TreAlreadyConnectedException();

			try {
    			this.thpConnection = new Socket( thpAddress, thpPort );
    			if( socketTimeout > 0 )
    				this.thpConnection.setSoTimeout( socketTimeout );
    			if( this.inputBufferSize > 0 )
    				this.thpConnection.setReceiveBufferSize( inputBufferSize );
    			if( this.outputBufferSize > 0 )
    				this.thpConnection.setSendBufferSize( outputBufferSize );
    			this.thpConnection.setTcpNoDelay( true );
        	} catch (Throwable e) {
    			try {
    				if( thpConnection != null )
    					thpConnection.close();
    			} catch(IOException ee ) {}
    			thpConnection = null;
        		throw new TreChainedException(TreErrorMessages.EJI_THP_SOK_ERR, new Object[]{e.getMessage()}, e);
        	}
			eventQueue.clear();
			worker = new Thread( this );
			worker.setDaemon( true );
			worker.setName( "ThpWorker" );
			this.workerThread = worker;
			this.workerThread.start();
		}
		String args[] = { hostname, username, password, 
				Integer.toString(servinst) };
		
		try {
			sendMessage( ThpMsg.MSG_CONNECT, args );
		} catch( TreChainedException e ) {
			waitWorkerDead();
			throw e;
		}
	} 


	/** 
	 * Close the client end of the connection after notifying the server.
	 */
	public void doDisconnect() throws TreChainedException {
		sendMessage( ThpMsg.MSG_DISCONNECT );
		waitWorkerDead();
	}

	/** 
	 * send an echo message to the server and return the message that is echoed back
	 * 
	 * @param message anything...
	 */
	public String doEcho( String message ) throws TreChainedException {
		ThpMsgDecode msg;

		msg = sendMessage( ThpMsg.MSG_ECHO, new String[]{ message });
		return MsgDecode.decodeASCIIString( msg.getMessage(), false );
	}

	public long doEventCheck() throws Exception {
		ThpMsgDecode msg;
		long count = 0;
		
		msg = null;
		do {
			synchronized( eventQueue ) {
				if( eventQueue.isEmpty() )
					msg = null;
				else msg = (ThpMsgDecode)eventQueue.removeFirst();
			}
			if( msg != null ) {
				++count;
				if( eventCallback != null )
					eventCallback.eventCallback( msg.getMessage() );
			}
		}while( msg != null );
		return count;
	}

	public void doEventPost( String eventName, ByteBuffer eventData ) throws TreChainedException {
		sendMessage( ThpMsg.MSG_POST, new String[]{ eventName }, eventData );
	}

	public long doEventPostWait( String eventName, ByteBuffer eventData ) throws TreChainedException {
		ThpMsgDecode msg;

		msg = sendMessage( ThpMsg.MSG_POSTWAIT, new String[]{ eventName }, eventData );
		return MsgDecode.decodeLong( msg.getMessage(), false );
	}

	public void doEventSetCallback( TreEventCallback callback ) {
		ThpMsgDecode msg;

		eventCallback = callback;
		
		if( autoCallback ) {
			msg = null;
			do {
				synchronized( eventQueue ) {
					if( eventQueue.isEmpty() )
						msg = null;
					else msg = (ThpMsgDecode)eventQueue.removeFirst();
				}
				if( msg != null && eventCallback != null ) {
					try {
						callback.eventCallback( msg.getMessage() );
					} catch( Exception e ) {
						System.err.println("Exception handling unsolicited event.");
	    				e.printStackTrace(System.err);
                        try {
	                        ByteBuffer x = msg.getMessage();
	                        if( x != null )
		                        System.err.println( 
		                                new StringBuffer()
		                                .append("Message buffer:\n")
		                                .append(x.toString())
		                                .toString()
		                        );
                        }catch( Exception ee ) {};
					}
				}
			}while( msg != null );
		}
	}

	public long doEventSubscribe( String eventPattern ) throws TreChainedException {
		ThpMsgDecode msg;

		msg = sendMessage( ThpMsg.MSG_SUBSCRIBE, new String[]{ eventPattern, "" } );
		return MsgDecode.decodeLong( msg.getMessage(), false );
	}

	public void doEventUnsubscribe( long subId ) throws TreChainedException {
		sendMessage( ThpMsg.MSG_UNSUBSCRIBE, new String[]{ Long.toString( subId ) } );
	}

	public void doAsyncCall( String subsystemName, int timeoutSeconds, ByteBuffer message ) throws TreChainedException {
		sendMessage( ThpMsg.MSG_ASYNCCALL, new String[]{ subsystemName, Integer.toString( timeoutSeconds ) }, message );
	}

	public void doQueueCall( String subsystemName, String queueName, int timeoutSeconds, ByteBuffer message ) throws TreChainedException {
		sendMessage( ThpMsg.MSG_QUEUECALL, new String[]{ subsystemName, queueName, Integer.toString( timeoutSeconds ) }, message );
	}

	public ByteBuffer doCall( String subsystemName, int timeoutSeconds, ByteBuffer message, ByteBuffer targetBuffer ) throws TreChainedException {
		ThpMsgDecode msg;

		msg = sendMessage( ThpMsg.MSG_CALL, new String[]{ subsystemName, Integer.toString( timeoutSeconds ) }, 
				message, targetBuffer );

		return msg.getMessage();
	}


	public void doRollback() throws TreChainedException {
		sendMessage( ThpMsg.MSG_ROLLBACK );
	}

	public void doCommit() throws TreChainedException {
		sendMessage( ThpMsg.MSG_COMMIT );
	}

	public void doBegin(long timeoutSeconds) throws TreChainedException {
		sendMessage( ThpMsg.MSG_BEGIN, new String[] { Long.toString( timeoutSeconds ) } );
	}

	public void doQueueTimeSet(String queueTime) throws TreChainedException {
		sendMessage( ThpMsg.MSG_QTIMESET, new String[]{ queueTime } );
	}

    public long doGetSessionKey() throws TreChainedException {
        return MsgDecode.decodeLong( sendMessage( ThpMsg.MSG_SESSIONKEY ).getMessage(), false);
    }

    public void doSetOperatorId(long operatorId) throws TreChainedException {
        sendMessage( ThpMsg.MSG_SETOPERATOR, new String[] {Long.toString(operatorId) });
    }

    public void doClientNotify(String notificationName,
            ByteBuffer notificationMessage) throws TreChainedException {
        sendMessage( ThpMsg.MSG_NOTIFY, new String[] { notificationName }, notificationMessage );
    }

    public void doClientNotifyWait(String notificationName,
            ByteBuffer notificationMessage) throws TreChainedException {
        sendMessage( ThpMsg.MSG_NOTIFYWAIT, new String[] { notificationName }, notificationMessage );
    }

    /**
    * Connect using externally supplied password.
    */
    public void doConnectExternal(java.lang.String username, Blob pwCtx,
        String sessGroup, int servinst) throws TreChainedException {
		Thread worker = null;

		synchronized( writeLock ) {
			if( this.workerThread != null )
				throw new TreAlreadyConnectedException();

			try {
    			this.thpConnection = new Socket( thpAddress, thpPort );
    			if( socketTimeout > 0 )
    				this.thpConnection.setSoTimeout( socketTimeout );
    			if( this.inputBufferSize > 0 )
    				this.thpConnection.setReceiveBufferSize( inputBufferSize );
    			if( this.outputBufferSize > 0 )
    				this.thpConnection.setSendBufferSize( outputBufferSize );
    			this.thpConnection.setTcpNoDelay( true );
        	} catch (Throwable e) {
    			try {
    				if( thpConnection != null )
    					thpConnection.close();
    			} catch(IOException ee ) {}
    			thpConnection = null;
        		throw new TreChainedException(TreErrorMessages.EJI_THP_SOK_ERR, new Object[]{e.getMessage()}, e);
        	}
			eventQueue.clear();
			worker = new Thread( this );
			worker.setDaemon( true );
			worker.setName( "ThpWorker" );
			this.workerThread = worker;
			this.workerThread.start();
		}
        TreCallMsgEncode encoded;

        try {
            encoded = new TreCallMsgEncode( TreConnection.getCharset() );
            encoded.encodeHeader();
            encoded.encodeString( username );
            encoded.encodeBlob( pwCtx );
            encoded.encodeString( sessGroup );
            encoded.encodeComplete();
            
    		String args[] = { 
    				Integer.toString(servinst) 
    		};

    		sendMessage( ThpMsg.MSG_CONNECTEXTERNAL, encoded.getBuffer(), args );
        } catch( TreChainedException e ) {
        	waitWorkerDead();
        	throw e;
        }
    }


    //-------------------------------------------------------------
    // Internal Implementation
    //-------------------------------------------------------------

    /** Waits for the worker thread to die before returning. No way
     *   to timeout the wait; interrupts are ignored and the join is retried.
     */
    protected void waitWorkerDead() {
    	Thread worker = null;
    	
    	synchronized( this.writeLock ) {
    		worker = this.workerThread;
    	}
		if( worker == null )
			return;    		
    	while( true ) {
    	    try {
    	    	worker.join();
    	    	break;
    	    }catch( InterruptedException e ) {}
    	}    		
    }
    
    protected static class WorkerExit extends Exception {
    	private final ThpTreHandler owner; 
    	public WorkerExit( ThpTreHandler owner ) {
    		this.owner = owner;
    	}
    }
    
    /** This reads the responses and handles asynchronous events while callers
    *   send the commands to the server and might block waiting for server responses.
    *   This thread reads the responses and attempts to match each response to the command. 
    */
    public void run() {
	   ThpMsgDecode decodeMsg = null;
 	    
	    try {
	    	ByteBuffer header = ThpMsg.allocateHeader();
	        ByteBuffer body = null;
	
	        decodeMsg = null;
	        
	        while( true ) {
	        	decodeMsg = null;
	            header.clear();
	       		readChannel( header );
	       		header.flip();
	
	        	synchronized( this.expectedResponseLock ) {
					if( expectedResponse != null ) {
						decodeMsg = expectedResponse.matchOrCreate( header );
						if( decodeMsg == expectedResponse ) {
							expectedResponse = null;
						}
					}
	        	}
	        	if( decodeMsg == null )
					decodeMsg = new ThpMsgDecode( header );
	
	        	body = decodeMsg.getSizedMessageBuffer();
	    		if( body != null ) {
	    			readChannel( body );
	    			body.flip();
	    		}
	    		switch( decodeMsg.getType() ) {
	    		case ThpMsg.MSG_CONNECT:
	    		case ThpMsg.MSG_CONNECTEXTERNAL:
	        		decodeMsg.setComplete();
	        		if( decodeMsg.getResult() != ThpMsg.MSG_OK ) {
	        			decodeMsg = null;
	            		throw new WorkerExit( this );
	        		}
	        		break;
	        		
		    	case ThpMsg.MSG_DISCONNECT:
	        		decodeMsg.setComplete();
	        		decodeMsg = null;
	        		throw new WorkerExit( this );
	        		
	    		case ThpMsg.MSG_EVENT:
	    			onEvent( decodeMsg );
	    			break;
	
	    		default:
	    	        decodeMsg.setComplete();
	    			break;
	    		}
	        }
	    }catch( ThpTreHandler.WorkerExit e ) {
	    }catch( Exception e ) {
	    	releaseCallers( e );
	    	if( decodeMsg != null )
	    		decodeMsg.setComplete( new TreNotConnectedException(TreErrorMessages.EJI_THP_THREAD_FAILED, new Object[]{ getTreNotConnectedMessage( e ) }, e) );
	    }
	    closeChannel();
	    synchronized( this.writeLock ) {
	    	workerThread = null;
	    }
    }

    /** Called by the worker thread to release any caller waiting for a response.
     * @param e the exception that broke the connection 
     */
    protected void releaseCallers( Exception e ) {
    	
		synchronized( this.expectedResponseLock ) {
	    	if( expectedResponse != null ) {
	    		expectedResponse.setComplete( 
	    				new TreNotConnectedException(TreErrorMessages.EJI_THP_THREAD_FAILED, new Object[]{ getTreNotConnectedMessage( e ) }, e) 
	    		);
	    	}
	    	expectedResponse = null;
		}
    }
    
    /** Return the given exception's message or if there is no message, then 12116.
     * @param e exception to extract the message from
     * @return non-null, 12116 message if the exception's message is null
     */
    private String getTreNotConnectedMessage( Exception e ) {
    	String expMsg = e.getMessage();
    	if( expMsg == null )
        	expMsg = Messages.getInstance().getMessageText(
    				TreErrorMessages.EJI_NOT_CONNECTED,
    				null);
     	return expMsg;
    }
    /** Handle the asynchronous events. If callbacks are being used, then pass the message 
     * to the callback right away. Otherwise just save the message in the queue so that
     * doEventCheck() can handle it later.
     * @param msg the message to process
     */
    protected void onEvent( ThpMsgDecode msg ) {

    	try {
    		msg.setComplete();
    		if( autoCallback ) {
    			TreEventCallback callback = eventCallback;
				if( callback != null ) {
					callback.eventCallback( msg.getMessage() );
				}
    		}else {
				synchronized( eventQueue ) {
					eventQueue.addLast( msg );
				}
    		}
    	} catch( Exception e ) {
    		System.err.println("Exception handling unsolicited event.");
    		e.printStackTrace(System.err);
            try {
                ByteBuffer x = msg.getMessage();
                if( x != null )
	                System.err.println( 
	                        new StringBuffer()
	                        .append("Message buffer:\n")
	                        .append(x.toString())
	                        .toString()
	                );
            }catch( Exception ee ) {};
    	}
	}

    /**
     * Close the connection if it isn't already closed.
     */
    protected void closeChannel() {
    	try {
    		synchronized( this.writeLock ) {
    			if( this.thpConnection != null )
    				this.thpConnection.close();
    			thpConnection = null;
    		}
    	}catch( Exception ignore ) {}
    }
    
    /** Read the entire buffer from the socket. This reads only the number of bytes that the buffer can hold.
     * 
     * @param buffer
     * @throws IOException
     */
    protected void readChannel( ByteBuffer buffer ) throws IOException {
    	int avail = buffer.remaining();
    	
    	if( buffer.hasArray() ) {
    		while( avail > 0 ) {
    			int read = thpConnection.getInputStream().read( buffer.array(), buffer.arrayOffset() + buffer.position(), avail );
    			if( read < 0 )
    				throw new EOFException();
    			buffer.position( buffer.position() + read );
    			avail = buffer.remaining();
    		}
    	}else {
    		byte itemp[] = new byte[avail]; // buffer without a backing array
    		while( avail > 0 ) {
    			int read = thpConnection.getInputStream().read( itemp, 0, avail );
    			if( read < 0 ) 
    				throw new  EOFException();
    			buffer.put( itemp, 0, read );
    			avail = buffer.remaining();
    		}
    	}
    	
    }
    
    protected void writeChannel( ByteBuffer buffers[] ) throws IOException {

    	for( int xx = 0; xx < buffers.length; ++xx ) {
        	if( buffers[xx].hasArray() ) {
        		thpConnection.getOutputStream().write( buffers[xx].array(), buffers[xx].arrayOffset() + buffers[xx].position(), buffers[xx].remaining() );
                buffers[xx].position( buffers[xx].limit() );
        	}else {
        		byte itemp[] = new byte[buffers[xx].remaining()];
        		buffers[xx].get( itemp, 0, buffers[xx].remaining() );
        		thpConnection.getOutputStream().write( itemp );
        	}
    	}
    }

    /** Return the property as an integer 
     * @param properties 
     * @param propertyName
     * @param defaultValue
     * @return int value of property or the default value */
    protected int getIntProperty( Properties properties, String propertyName, int defaultValue ) {
    	String sval;
    	int ival;
    	
    	sval = properties.getProperty( propertyName );
    	if( sval == null ) 
    		 return defaultValue;
    	try {
        	ival = Integer.parseInt( sval );
        } catch( NumberFormatException e ) {
        	ival = defaultValue;
        }
		return ival;
    }


    /**
     * Send a message to the server and wait for the response.
     *
     * @param 		ByteBuffer message data
     * @param 		ByteBuffer buffer to read response into
     * @return 		the response message
     */
    protected ThpMsgDecode sendMessage( int messageType, 
    		String args[], ByteBuffer data, ByteBuffer decodebuffer ) throws TreChainedException {
		ThpMsgDecode msg;
		ThpMsgEncode encode;

		encode = this.createEncode();
		encode.encode( messageType, args, data );
		msg = new ThpMsgDecode( messageType, decodebuffer );
		sendMessage( encode, msg );
		releaseEncode( encode );
		return msg;
    }

    /**
     * Send a message to the server and wait for the response.
     *
     * @param 		ByteBuffer message data
     * @return 		the response message
     */
    protected ThpMsgDecode sendMessage( int messageType, 
    		String args[], ByteBuffer data ) throws TreChainedException {
		ThpMsgDecode msg;
		ThpMsgEncode encode;

		encode = this.createEncode();
		encode.encode( messageType, args, data );
		msg = new ThpMsgDecode( messageType );
		sendMessage( encode, msg );
		releaseEncode( encode );
		return msg;
   }

    /**
     * Send a message to the server and wait for the response.
     *
     * @param 		ByteBuffer message data
     * @return 		the response message
     */
    protected ThpMsgDecode sendMessage( int messageType, 
    		ByteBuffer data, String attr[] ) throws TreChainedException {
		ThpMsgDecode msg;
		ThpMsgEncode encode;

		encode = this.createEncode();
		encode.encode( messageType, data, attr );
		msg = new ThpMsgDecode( messageType );
		sendMessage( encode, msg );
		releaseEncode( encode );
		return msg;
    }

    /**
     * Send a message to the server and wait for the response.
     *
     * @return 		the response message
     */
    protected ThpMsgDecode sendMessage( int messageType, 
    		String args[] ) throws TreChainedException {
		ThpMsgDecode msg;
		ThpMsgEncode encode;

		encode = this.createEncode();
		encode.encode( messageType, args );
		msg = new ThpMsgDecode( messageType );
		sendMessage( encode, msg );
		releaseEncode( encode );
		return msg;
    }

    /**
     * Send a message to the server and wait for the response.
     *
     * @param 		ByteBuffer message data
     * @return 		the response message
     */
    protected ThpMsgDecode sendMessage( int messageType, 
    		ByteBuffer data ) throws TreChainedException {
		ThpMsgDecode msg;
		ThpMsgEncode encode;

		encode = this.createEncode();
		encode.encode( messageType, data );
		msg = new ThpMsgDecode( messageType );
		sendMessage( encode, msg );
		releaseEncode( encode );
		return msg;
    }

    /**
     * Send a message to the server and wait for the response.
     *
     * @return 		the response message
     */
    protected ThpMsgDecode sendMessage( int messageType ) throws TreChainedException {
		ThpMsgDecode msg;
		ThpMsgEncode encode;
		
		encode = this.createEncode();
		encode.encode( messageType );
		msg = new ThpMsgDecode( messageType );
		sendMessage( encode, msg );
		releaseEncode( encode );
		return msg;
    }

    /**
     * Send a message to the server and wait for the response.
     *
     * @param 		ThpMsgEncode message data
     * @param 		ThpMsgDecode returned response 
     */
    protected void sendMessage( ThpMsgEncode encoder, ThpMsgDecode expectedResponse) 
    					throws TreChainedException {
    	boolean noWait;
    	
    	noWait = noWaitAsync && (
    			expectedResponse.getType() == ThpMsg.MSG_ASYNCCALL ||
    			expectedResponse.getType() == ThpMsg.MSG_QUEUECALL ||
    			expectedResponse.getType() == ThpMsg.MSG_NOTIFY ||
    			expectedResponse.getType() == ThpMsg.MSG_POST
    		);
    	
    	// wait until no other command is awaiting its response,
    	// then register this one
    	if( !noWait ) {
    		ThpMsgDecode pending;
        	do {
    	    	synchronized( this.expectedResponseLock ) {
    	    		pending = this.expectedResponse;
    	    		if( pending == null )
    	    			this.expectedResponse = expectedResponse;
    	    	}
    	    	if( pending != null )
    	    		pending.waitComplete();
        	} while( pending != null );
    	}
    	
		// send the command to the server
    	synchronized( this.writeLock ) {
    		try {
        		if( this.thpConnection == null ) {
	            	synchronized( expectedResponseLock ) {
	            		if( this.expectedResponse == expectedResponse )
	            			this.expectedResponse = null;
	            	}
	            	expectedResponse.setComplete( new TreNotConnectedException() );
        			throw expectedResponse.getException();
        		}
        		writeChannel( encoder.getBuffers() );
        	} catch( IOException e ) {
            	synchronized( expectedResponseLock ) {
            		if( this.expectedResponse == expectedResponse )
            			this.expectedResponse = null;
            	}
            	expectedResponse.setComplete( new TreChainedException(TreErrorMessages.EJI_THP_SOK_ERR, new Object[]{e.getMessage()}, e) );
        		throw expectedResponse.getException();
        	}
    	}

    	// wait for the response from the server (unless sent without waiting)
		if( !noWait ) {
			expectedResponse.waitComplete();
	        if( expectedResponse.getResult() != ThpMsg.MSG_OK ) 
	        	throw expectedResponse.getException();
		} 
	}

    /**
     * Get an encode message, reusing the cached one if available.
     *
     * @return ThpMsgEncode
     */
	protected synchronized ThpMsgEncode createEncode() {
		ThpMsgEncode encoder;
		
		if( cachedEncodeMsg != null ) {
			encoder = cachedEncodeMsg;
			cachedEncodeMsg = null;
		}else {
			encoder = new ThpMsgEncode();
		}
		return encoder;
	}

    /**
     * Release an encode message. It is cleared and kept for reuse if no
     * other message is cached.
     * 
     * @param encoder to release
     */
	protected synchronized void releaseEncode( ThpMsgEncode encoder ) {
		
		if( cachedEncodeMsg == null ) {
			cachedEncodeMsg = encoder;
			cachedEncodeMsg.clear();
		}
	}
}
