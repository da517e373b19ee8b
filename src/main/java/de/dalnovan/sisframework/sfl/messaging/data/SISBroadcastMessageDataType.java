/*
 * Parses JSON text into SISBroadcastMessageData and reports the follow-up work it implies through
 * two caller-supplied lists: image URIs to fetch, and data types to trigger for deletions. Any
 * object that parses gives the notification result, even with no messages. Text that yields no
 * object gives the error result. getDataTypeParser returns one shared static parser.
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
 * A SISBroadcastMessageDataType instance models the data type of a data object containing Broadcast Messages.
 *
 */
public class SISBroadcastMessageDataType extends DataType {

	private static final String TAG = "SISBroadcastMessageDataType";
	private static final String DATA_TYPE = "broadcastMessages";
	
	/**
	 * Created once in the static block and shared by all instances; it keeps no state and writes
	 * only into the caller's lists.
	 */
	private static DataTypeParser mBroadcastMessageDataTypeParser;
	
	static {
		mBroadcastMessageDataTypeParser = new DataTypeParser() {
			
			@Override
			public DataTypeParserResult parseText(String dataAsString, List<String> iconsToDownload,
					List<DataType> dataTypesForTriggersByDeletions) {
			
				SISLog.v(TAG, "parseText(): SISBroadcastMessageData");
				
				// Both lists are pure outputs and are emptied first, so any content the caller
				// passed in is lost.
				iconsToDownload.clear();
				dataTypesForTriggersByDeletions.clear();
				
				SISBroadcastMessageData sisBroadcastMessageData = getSISBroadcastMessageData(dataAsString);
				
				if (sisBroadcastMessageData != null) {
					
					List<SISChannel> channels = sisBroadcastMessageData.getChannels();
					if (channels != null) {
						// Channel icons come before message images, and duplicate URIs are kept.
						for (SISChannel channel : channels) {
							
							String icon = channel.getIcon();
							if (icon != null) {
								iconsToDownload.add(icon);
							}
						}
					}

					List<SISBroadcastMessage> messages = sisBroadcastMessageData.getMessages();
					if (messages != null) {
						for (SISBroadcastMessage message : messages) {
							
							List<SISImage> images = message.getImages();
							if (images != null) {
								for (SISImage sisImage : images) {
									
									String image = sisImage.getImage();
									if (image != null) {
										iconsToDownload.add(image);
									}
								}
							}
						}
					}
					
					List<String> channelDeletions = sisBroadcastMessageData.getChannelDeletions();
					if (channelDeletions != null) {
						if (!channelDeletions.isEmpty()) {
							// Added only when the deletion list is non-empty; a missing or empty
							// list adds nothing.
							dataTypesForTriggersByDeletions.add(new SISChannelDeletionDataType());
						}
					}
					
					if (messages != null) {
						if (!messages.isEmpty()) {
							// A fresh instance of this type is added after any channel-deletion
							// entry.
							dataTypesForTriggersByDeletions.add(new SISBroadcastMessageDataType());
						}
					}
					
					return DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION;
				} else {
					return DataTypeParserResult.PARSER_ERROR;
				}
			}
		};
	}
	
	@Override
	public DataTypeParser getDataTypeParser() {
		return mBroadcastMessageDataTypeParser;
	}

	@Override
	public String getName() {
		return DATA_TYPE;
	}
	
	/**
	 * Returns null when the text is not valid JSON for this shape, because the syntax exception is
	 * swallowed.
	 */
	public static SISBroadcastMessageData getSISBroadcastMessageData(String dataAsString) {
		SISBroadcastMessageData sisBroadcastMessageData = null;
		
		Gson gson = new GsonBuilder().create();
		
		try {
			sisBroadcastMessageData = gson.fromJson(dataAsString, SISBroadcastMessageData.class);
		} catch (JsonSyntaxException e) {
			// not a SISBroadcastMessageData
		}
		
		return sisBroadcastMessageData;
	}
	
}
