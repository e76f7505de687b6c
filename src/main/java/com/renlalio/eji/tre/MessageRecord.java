package com.renlalio.eji.tre;

/**
 *  One message of the message catalogue: its text and its code.
 */
class MessageRecord {

	public StringBuffer message = null;

	public String       messageCode = null;

}
