package com.renlalio.eji.tre;

/**
 * An implemention of TreParamAccessor which internally only uses an Object[]
 * as parameter list.  The size of this parameter list is always fixed -- no
 * new parameters can be added later on.
 */
class TreArrayParamAccessor extends TreParamAccessor
{
    Object[] params;

    TreArrayParamAccessor(Object[] args)
    {
    	params = args;
    }


    Object getParam(int pos, TreParmDef def)
    {
    	return params[pos];
    }


    void setParam(Object val, int pos, TreParmDef def)
    {
    	params[pos] = val;
    }


    boolean hasParam(int pos, TreParmDef def)
    {
    	return pos < params.length;
    }


    boolean sizeIsFixed()
    {
    	return true;
    }


    int getSize()
    {
    	return params.length;
    }
}
