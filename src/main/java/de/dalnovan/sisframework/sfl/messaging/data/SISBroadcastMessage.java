/*
 * Broadcast message type adding nothing to SISMessage beyond its serialization version.
 */
package de.dalnovan.sisframework.sfl.messaging.data;

import java.io.Serializable;

public class SISBroadcastMessage extends SISMessage implements Serializable {
	
	private static final long serialVersionUID = -2003467561244493148L;

}
