package com.renlalio.eji.tre;

/**
 *  A handler class for servicing the MessageInfo() method. Similar to {@link DoubleRefRecord} but minus the 'refs'
 */
class MessageRecord {

	public StringBuffer message = null;

	public String       messageCode = null;

}
