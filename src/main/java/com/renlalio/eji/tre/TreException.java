package com.renlalio.eji.tre;

/**
 * This class denotes the exceptions thrown by Tuxedo ActiveMQ Service Resource Adapter specific code.  The
 * ActiveMQ messages in the English resource files are prepended with the error Id numbers defined
 * in this class.
 **/
public class TreException extends TreChainedException 
{
   private int tuxErrorId = 0;
   /**
    * Constructor for use when a Tuxedo Error Id is available.
    **/
   public TreException(int Id, Object[] parms, int tuxId) {
      super(Id, parms);
      tuxErrorId = tuxId;
   }

   /**
    * Constructor for use when a Tuxedo Error Id is not available or does not apply.
    **/
   public TreException(int Id, Object[] parms) {
      super(Id, parms);
   }

   /**
    * Constructor for use when a Tuxedo Error Id is available and the exception is chained.
    **/
   public TreException(int Id, Object[] parms, int tuxId, Throwable chainedException) {
      super(Id, parms, chainedException);
      tuxErrorId = tuxId;
   }

   /**
    * Return the Tuxedo Error Id if there is one.  If the exception is not related to a
    * Tuxedo error 0 is returned.
    **/
   public int getErrorId() {
      return tuxErrorId;
   }
}
