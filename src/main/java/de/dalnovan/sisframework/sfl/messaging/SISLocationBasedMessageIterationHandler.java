package de.dalnovan.sisframework.sfl.messaging;

import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;

/**
 * <b>SISLocationBasedMessageIterationHandler</b> is an interface which allows for processing messages one by one.
 */
interface SISLocationBasedMessageIterationHandler {
	/**
	 * This method will be called for every message to process the message further.
	 * @param sisLocBasedMsg SISLocationBasedMessage The message which should be further processed.
	 */
	void handleSISLocationBasedMessageIteration(SISLocationBasedMessage sisLocBasedMsg);
}
