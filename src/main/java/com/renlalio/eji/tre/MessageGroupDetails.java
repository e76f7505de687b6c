package com.renlalio.eji.tre;

/**
 *  Contains a group of messages from a specfic range within which messages are defined.
 *  Also contains the name of the group.
 */

class MessageGroupDetails {

	/**
	 *  The starting message_id for the range represnted by this group.
	 */
	public int startId;

	/**
	 *  The ending message id for the range represented by this group.
	 */
	public int endId;

	/**
	 *  Name of the message group.
	 */
	public String groupName;

}
