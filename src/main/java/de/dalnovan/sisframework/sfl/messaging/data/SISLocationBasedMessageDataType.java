/*
 * Parses JSON text into SISLocationBasedMessageData and reports follow-up work through two
 * caller-supplied lists: image URIs to fetch, and data types to trigger for deletions. The result
 * depends on content: a parse with at least one message asks for a notification, one without
 * messages does not, and text that yields no object gives the error result. Channel deletions are
 * read from the nested deletions object.
 */
package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.data.SISImage;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.List;

/**
 * 
 * A SISLocationBasedMessageDataType instance models the data type of a data object containing Location-Based Messages.
 *
 */
public class SISLocationBasedMessageDataType extends DataType {

	private static final String DATA_TYPE = "locbasedMessages";
	/**
	 * A single stateless parser, built in the static block and returned to every instance.
	 */
	private static DataTypeParser mLocationMessageDataTypeParser;
	
	static {
		mLocationMessageDataTypeParser = new DataTypeParser() {
			
			@Override
			public DataTypeParserResult parseText(String dataAsString, List<String> iconsToDownload,
					List<DataType> dataTypesForTriggersByDeletions) {

				SISLog.v(DATA_TYPE, "parseText(): SISLocationBasedMessageData");
				
				// Emptied first because both lists are outputs, so earlier content the caller
				// passed in is discarded.
				iconsToDownload.clear();
				dataTypesForTriggersByDeletions.clear();
				
				// no notification unless at least one message is contained
				DataTypeParserResult result = DataTypeParserResult.PARSER_SUCCESS_NO_NOTIFICATION;
			
				SISLocationBasedMessageData sisLocationBasedMessageData = getSISLocationBasedMessageData(dataAsString);
				
				if (sisLocationBasedMessageData != null) {
					
					List<SISChannel> channels = sisLocationBasedMessageData.getChannels();
					if (channels != null) {
						// Channel icons come before message images, and duplicate URIs are kept.
						for (SISChannel channel : channels) {
							
							String icon = channel.getIcon();
							if (icon != null) {
								iconsToDownload.add(icon);
							}
						}
					}
					
					List<SISLocationBasedMessage> messages = sisLocationBasedMessageData.getMessages();
					if (messages != null) {
						for (SISLocationBasedMessage message : messages) {
							
							List<SISImage> images = message.getImages();
							if (images != null) {
								for (SISImage sisImage : images) {
									
									String image = sisImage.getImage();
									if (image != null) {
										iconsToDownload.add(image);
									}
								}
							}
							// Set once per message, whether or not it has images; an empty or
							// missing list keeps NO_NOTIFICATION, while a single image-less
							// message gives NOTIFICATION.
							result = DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION;
						}
					}
					
					SISDeletionsInfo deletions = sisLocationBasedMessageData.getDeletions();
					// A missing deletions object, a missing channel list or an empty one adds no
					// channel-deletion trigger.
					if (deletions != null) {
						List<String> channelDeletions = deletions.getChannels();
						if (channelDeletions != null) {
							if (!channelDeletions.isEmpty()) {
								dataTypesForTriggersByDeletions.add(new SISChannelDeletionDataType());
							}
						}
					}
					
					if (messages != null) {
						if (!messages.isEmpty()) {
							// Added after the channel-deletion entry, so that entry, when present,
							// comes first.
							dataTypesForTriggersByDeletions.add(new SISLocationBasedMessageDataType());
						}
					}
					
				} else {
					result = DataTypeParserResult.PARSER_ERROR;
				}

				return result;
			}
		};

	}
	
	@Override
	public DataTypeParser getDataTypeParser() {
		return mLocationMessageDataTypeParser;
	}
	
	@Override
	public String getName() {
		return DATA_TYPE;
	}
	
	/**
	 * Returns null when the text is not valid JSON for this shape, because the syntax exception is
	 * swallowed.
	 */
	public static SISLocationBasedMessageData getSISLocationBasedMessageData(String dataAsString) {
		SISLocationBasedMessageData sisLocationBasedMessageData = null;
		
		Gson gson = new GsonBuilder().create();
		
		try {
			sisLocationBasedMessageData = gson.fromJson(dataAsString, SISLocationBasedMessageData.class);
		} catch (JsonSyntaxException e) {
			// not a SISLocationBasedMessageData
		}
		return sisLocationBasedMessageData;
	}	
	
}
