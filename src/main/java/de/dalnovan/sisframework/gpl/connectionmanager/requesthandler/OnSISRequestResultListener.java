package de.dalnovan.sisframework.gpl.connectionmanager.requesthandler;

/**
 @class	   OnSISRequestResultListener
 @brief    Interface für Listener, welche bei Beendigung oder Abbruch eines Requests verständigt werden wollen
 @details  Interface für Listener, welche bei Beendigung oder Abbruch eines Requests verständigt werden wollen
 */
public interface OnSISRequestResultListener
{
	/**
	 * The response may be one built from an exception instead of a server answer.
	 */
	public void onRequestResultReady( SISRequest clientRequest, SISResponse serverResponse);
}
