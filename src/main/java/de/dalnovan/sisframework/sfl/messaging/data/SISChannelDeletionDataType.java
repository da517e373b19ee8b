/*
 * Names the channel-deletion data type; message parsers add it as a trigger, and it supplies no
 * parser.
 */
package de.dalnovan.sisframework.sfl.messaging.data;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;

public class SISChannelDeletionDataType extends DataType {

	private static String DATA_TYPE = "channelDeletion";

	@Override
	public String getName() {
		return DATA_TYPE;
	}

	@Override
	public DataTypeParser getDataTypeParser() {
		return null;
	}

}
