/*
 * Lets call code read, write and test parameters by slot index or by definition, whether they sit
 * in a list or a map.
 */
package com.renlalio.eji.tre;

abstract class TreParamAccessor 
{
   abstract Object getParam(int index, TreParmDef parmdef);
   abstract void setParam(Object param, int index, TreParmDef parmdef);
   abstract boolean hasParam(int nslot, TreParmDef parmdef);
   abstract boolean sizeIsFixed();
   abstract int getSize();
}
