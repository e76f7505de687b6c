package com.renlalio.eji.tre;

/**
 * The TreRuntimeException is a generic RuntimeException.
 **/
@SuppressWarnings("serial")
public class TreRuntimeException extends RuntimeException 
{
   public TreRuntimeException(String em) {
      super(em);
   }



}
