/*
 * Callback used by notifyLibraryListener to run an action on each live listener.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

interface SISConnectionManagerListenerHandler {

	public void run(OnSISConnectionManagerListener listener);

}
