package com.renlalio.eji.tre;

/**
 * This class is used as a wrapper for ActiveMQ related exceptions.  Simply
 * make sure the Tuxedo error Id is put into the exception.  The Tuxedo error Id can then
 * be retrieved later via the getErrorId() method.
 **/
@SuppressWarnings("serial")
public class TreHandlerException extends TreChainedException 
{
   private int tuxErrorId = 0;

   /**
    * Constructor that provides not only a Tuxedo error Id for this
    * exception but an identifying String.  Generally the String provide will
    * be appended to the error message information posted to the Ulog to aid in 
    * understanding the root cause of this error.
    *
    * @param Id The id to use.  Note that there are no validation done on the parameters
    * @param toAppend String to append to the exception error message.
    **/
   public TreHandlerException(int Id, String toAppend) 
   {
      super(TreErrorMessages.EJI_TUX_ERROR, new Object[] {Long.valueOf(Id), toAppend});
      tuxErrorId = Id;
   }

   /**
    * Constructor that provides not only a Tuxedo error Id for this
    * exception but an identifying String.  Generally the String provide will
    * be appended to the error message information posted to the Ulog to aid in
    * understanding the root cause of this error.  The provided Throwable object is
    * used as the cause of this exception.
    *
    * @param Id The id to use.  Note that there are no validation done on the parameters
    * @param toAppend String to append to the exception error message.
    * @param chainedException Throwable that caused this exception to be raised.
    **/
   public TreHandlerException(int Id, String toAppend, Throwable chainedException)
   {
      super(TreErrorMessages.EJI_TUX_ERROR, new Object[] {Long.valueOf(Id), toAppend}, chainedException);
      tuxErrorId = Id;
   }

   /**
    * Constructor that provides only a Tuxedo error Id for this
    * exception; an empty String is appended to the error message.
    *
    * @param Id The id to use.  Note that there are no validation done on the parameters
    **/
   public TreHandlerException(int Id) {
      super(TreErrorMessages.EJI_TUX_ERROR, new Object[] {Long.valueOf(Id), ""});
      tuxErrorId = Id;
   }

   /**
    * Return the Tuxedo error Id if there is one.  If the exception is not related to a
    * Tuxedo error 0 is returned.
    **/
   public int getErrorId() {
      return tuxErrorId;
   }
}
