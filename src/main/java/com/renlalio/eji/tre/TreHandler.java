package com.renlalio.eji.tre;

import java.nio.ByteBuffer;

/**
 *
 * The TreHandler interface is used by the Tuxedo ActiveMQ Service to communicate with
 * outside systems.
 **/
public interface TreHandler 
{
   /**
    * When a connect request is received by Tuxedo ActiveMQ this method
    * is used to connect via an outside TreHandler.  The TreHandler should remember
    * all of the information provided via this invocation and use it whenever 
    * communicating with the outside system.
    *
    * @param user The user id to use when making the connection.  This may be null.
    * @param password The password to use when making the connection.  This may be null.
    * @param properties String of properties that will accompany the connection.
    *                   this parameter will never be null.
    * @param ctxt Transactional context that is implicitly set into the
    *             Tuxedo ActiveMQ Thread of execution.
    **/
   public void doConnect(String user, String password, String properties, int ctxt) throws TreAlreadyConnectedException, TreChainedException;

   /**
    * When a connect request is received by Tuxedo ActiveMQ this method
    * is used to connect via an outside TreHandler.  The TreHandler should remember
    * all of the information provided via this invocation and use it whenever
    * communicating with the outside system.
    *
    * @param user The user id to use when making the connection.  This may be null.
    * @param authenticatedSubject The authenticated subject, may be null.
    * @param properties String of properties that will accompany the connection.
    *                   this parameter will never be null.
    * @param ctxt Transactional context that is implicitly set into the
    *             Tuxedo ActiveMQ Thread of execution.
    **/
   public void doConnectExternal(String user, Blob authenticatedSubject, String properties, int ctxt) throws TreAlreadyConnectedException, TreChainedException;

   /**
    * This method is used by Tuxedo ActiveMQ to disconnect from another
    * system.  The TreHandler should disconnect from the outside system.
    **/
   public void doDisconnect() throws TreChainedException;

   /**
    * This method is used by Tuxedo ActiveMQ to begin a distributed transaction.
    *
    * @param timeout The number of seconds before the transaction should be marked DOA.
    **/
   public void doBegin(long timeout) throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to commit the current transaction that was
    * initiated in the same thread by Tuxedo ActiveMQ.
    **/
   public void doCommit() throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to rollback the current transaction that was
    * initiated in the same thread by Tuxedo ActiveMQ.
    **/
   public void doRollback() throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to make a service invocation to the 
    * outside system.  This should be a blocking call.
    *
    * @param tname The name of the service to be invoked
    * @param flags The flags on the service
    * @param i The ByteBuffer that contains the data for the service
    * @param out The ByteBuffer to which returned data should be written
    *
    * @return a non-null ByteBuffer signifying the serialized outgoing data.
    **/
   public ByteBuffer doCall(String tname, int flags, ByteBuffer i, ByteBuffer out) throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to make a asynchronous call to the 
    * outside system.  This should be a non-blocking call.
    *
    * @param tname The name of the service to be invoked
    * @param flags The flags on the service
    * @param i The ByteBuffer that contains the data for the service
    **/
   public void doAsyncCall(String tname, int flags, ByteBuffer i) throws TreChainedException;


   /**
    * This method is invoked by Tuxedo ActiveMQ to put a message on a queue of the 
    * outside system.  This should be a non-blocking call.
    *
    * @param queueSpace The queue space to be used
    * @param queueName The queue to be used
    * @param flags The flags on the service
    * @param i The ByteBuffer that contains the data for the service
    **/
   public void doQueueCall(String queueSpace, String queueName, int flags, ByteBuffer i) throws TreChainedException;

   public void doQueueTimeSet(String timeStamp) throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to post an event to the 
    * outside system.  This should be a non-blocking call.
    *
    * @param eventString The event string to be posted
    * @param i The ByteBuffer that contains the data for the event
    **/
   public void doEventPost(String eventString, ByteBuffer i) throws TreChainedException;


   /**
    * This method is invoked by Tuxedo ActiveMQ to post an event to the
    * outside system and wait for the result.
    *
    * @param eventString The event string to be posted
    * @param i The ByteBuffer that contains the data for the event
    **/
   public long doEventPostWait(String eventString, ByteBuffer i) throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to subscribe to an event of the 
    * outside system.
    *
    * @param eventString The event string to subscribe to
    **/
   public long doEventSubscribe(String eventString) throws TreChainedException;


   /**
    * This method is invoked by Tuxedo ActiveMQ to make a unsubscribe event to the
    * outside system.
    *
    * @param eventSubcRefId The event reference to unsubscribe
    **/
   public void doEventUnsubscribe(long eventSubcRefId) throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to make a event check to the
    * outside system.
    *
    * returns eventid
    **/
   public long doEventCheck() throws Exception;


   /**
    * This method is invoked by Tuxedo ActiveMQ to send a client notification to the
    * outside system.
    **/
   public void doClientNotify(String execRequest, ByteBuffer buffer) throws TreChainedException;


   /**
    * This method is invoked by Tuxedo ActiveMQ to send a client notification to the
    * outside system and wait.
    **/
   public void doClientNotifyWait(String execRequest, ByteBuffer buffer) throws TreChainedException;


   /**
    * This method is invoked by Tuxedo ActiveMQ to obtain the session key.
    **/
   public long doGetSessionKey() throws TreChainedException;

   /**
    * This method is invoked by Tuxedo ActiveMQ to set the operator id.
    **/
   public void doSetOperatorId(long operatorId) throws TreChainedException;

   /**
    * This method is used from the Tuxedo event mechanism.  When events are delivered from
    * other publishers this class is contacted with that event.  The Tuxedo Handler
    * should store that event for use when the value is checked in a Tuxedo function.
    * 
    * @param php the TreEventCallback that is used to return the data.
    **/
   public void doEventSetCallback(TreEventCallback php);

   /**
    * This method serves as a connectivity check.  Typically a client will send a String (for example
    * it could send the current time) to another system and be able to verify the connection.  The
    * TreHandler/target system should return the identical value as the first and only argument passed
    * to it.  The first argument is expected to be non-null.
    **/
   public String doEcho(String str) throws TreChainedException;
}
