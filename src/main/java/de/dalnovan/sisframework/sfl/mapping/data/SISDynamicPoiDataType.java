/*
 * Registers the dynamicPois data type and its parser. The parser decodes the text with
 * getSISDynamicPoiData and gathers each POI's icon and image references into the caller's binaries
 * list. On success it adds a fresh instance of this type to types. One static parser instance is
 * shared by all instances of the type.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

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
 * Create a {@link DataType} representing a collection of dynamic points of interest.
 */
public class SISDynamicPoiDataType extends DataType {

	private final static String DATA_TYPE = "dynamicPois";
	
	private static DataTypeParser mDynamicPoiDataTypeParser = new DataTypeParser() {
		
		@Override
		public DataTypeParserResult parseText(String text, List<String> binaries, List<DataType> types) {
			SISLog.v(DATA_TYPE, "parseText(): SISDynamicPoiDataType");
			// Cleared first, so on a parse error the list comes back empty rather than holding
			// references from an earlier call.
			binaries.clear();
			SISDynamicPoiData data = getSISDynamicPoiData(text);
			if (data != null) {
				List<SISPoiMapItem> dynamicPois = data.getDynamicPois();
				if (dynamicPois != null) {
					for (SISPoiMapItem poi : dynamicPois) {
						String icon = poi.getIcon();
						if (icon != null) {
							binaries.add(icon);
						}
						collectBinariesFromImages(poi.getImages(), binaries);
					}
				}
				// Success is reported even when the items list is null; only text that Gson cannot
				// turn into an object yields PARSER_ERROR.
				types.add(new SISDynamicPoiDataType());
				return DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION;
			}
			return DataTypeParserResult.PARSER_ERROR;
		}
	};

	@Override
	public DataTypeParser getDataTypeParser() {
		return mDynamicPoiDataTypeParser;
	}

	@Override
	public String getName() {
		return DATA_TYPE;
	}

	/**
	 * Builds a new Gson per call and returns null instead of throwing when the JSON is malformed.
	 */
	public static SISDynamicPoiData getSISDynamicPoiData(String text) {
		Gson gson = new GsonBuilder().create();
		SISDynamicPoiData data;
		try {
			data = gson.fromJson(text, SISDynamicPoiData.class);
		} catch (JsonSyntaxException e) {
			data = null;
		}
		return data;
	}

	private static void collectBinariesFromImages(List<SISImage> images, List<String> binaries) {
		if (images != null) {
			for (SISImage image : images) {
				String binary = image.getImage();
				if (binary != null) {
					binaries.add(binary);
				}
			}
		}
	}
	
}
