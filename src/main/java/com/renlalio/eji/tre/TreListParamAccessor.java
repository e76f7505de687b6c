/*
 * Holds call parameters by position in a list supplied by the caller and edited in place; the slot
 * index decides where each value goes, and the parameter definition is ignored.
 */
package com.renlalio.eji.tre;

import java.util.List;

class TreListParamAccessor extends TreParamAccessor 
{
   List params;

   TreListParamAccessor(List params)
   {
      this.params = params;
   }

   Object getParam(int nSlot, TreParmDef parmdef)
   {
      // A slot past the end reads as null, the same as a slot that holds null.
      if (nSlot >= params.size())
         return null;
      return params.get(nSlot);
   }
  
   void setParam(Object param, int nSlot, TreParmDef parmdef)
   {
      // Pads with nulls up to the slot so set never fails; for example, a two-item list written at
      // slot 4 grows to five items.
      for (int i = params.size(); i <= nSlot; i++)
         params.add(null);

      params.set(nSlot, param);
   }

   boolean hasParam(int nslot, TreParmDef parmdef)
   {
      return (nslot < params.size());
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
