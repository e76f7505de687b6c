package com.renlalio.eji.tre;

/**
 * This class denotes an exception to use when the Tuxedo ActiveMQ Service is not yet connected to an outside
 * system.  This class should be used by the TreHandler implementations to indicate when they
 * are not yet connected to the outside system, so that this can be
 * recognized later as a connectivity problem.
 *
 * @see TreHandler
 **/
@SuppressWarnings("serial")
public class TreNotConnectedException extends TreChainedException 
{
   public TreNotConnectedException() {
      super(TreErrorMessages.EJI_NOT_CONNECTED, (Object[])null);
   }
   public TreNotConnectedException(int Id, Object[] parms) {
      super(Id, parms);
   }
   public TreNotConnectedException(int Id, Object[] parms, Throwable chainedException) {
      super(Id, parms, chainedException);
   }
}
