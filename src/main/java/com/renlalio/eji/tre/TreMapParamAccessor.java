/*
 * Holds call parameters in a map supplied by the caller, keyed by each definition's name, so the
 * slot index is ignored.
 */
package com.renlalio.eji.tre;

import java.util.Map;

class TreMapParamAccessor extends TreParamAccessor 
{
   Map params;

   TreMapParamAccessor(Map params)
   {
      this.params = params;
   }

   Object getParam(int nSlot, TreParmDef parmdef)
   {
      return params.get(parmdef.getName());
   }
  
   void setParam(Object param, int nSlot, TreParmDef parmdef)
   {
      params.put(parmdef.getName(), param);
   }

   boolean hasParam(int nslot, TreParmDef parmdef)
   {
      // Uses containsKey, so a name mapped to null still counts as present, although getParam
      // returns null in both cases.
      return params.containsKey(parmdef.getName());
   }

   boolean sizeIsFixed()
   {
      return false;
   }

   int getSize()
   {
      return params.size();
   }
}
