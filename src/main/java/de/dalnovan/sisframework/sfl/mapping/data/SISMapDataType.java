/*
 * Registers the map data type and its parser. The parser decodes the text with getSISMapData, then
 * collects each POI icon plus the image references of POIs, routes and zones into the caller's
 * binaries list. On success it adds a new instance of this type to types. Categories and deletions
 * are not scanned for binaries.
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
 * Creates {@link DataType} from static Map Data.
 */
public class SISMapDataType extends DataType {

	private final static String DATA_TYPE = "map";

	private static DataTypeParser mMapDataTypeParser = new DataTypeParser() {

		@Override
		public DataTypeParserResult parseText(String text, List<String> binaries, List<DataType> types) {
			SISLog.v(DATA_TYPE, "parseText(): SISMapDataType");
			// Cleared before parsing, so a failed parse returns with an empty list.
			binaries.clear();
			SISMapData data = getSISMapData(text);
			if (data != null) {
				List<SISPoiMapItem> pois = data.getPois();
				if (pois != null) {
					for (SISPoiMapItem poi : pois) {
						String icon = poi.getIcon();
						if (icon != null) {
							binaries.add(icon);
						}
						collectBinariesFromImages(poi.getImages(), binaries);
					}
				}
				// Routes and zones carry no icon, only images, so just their image lists are
				// scanned; a null list is skipped.
				List<SISRouteMapItem> routes = data.getRoutes();
				if (routes != null) {
					for (SISRouteMapItem route : routes) {
						collectBinariesFromImages(route.getImages(), binaries);
					}
				}
				List<SISZoneMapItem> zones = data.getZones();
				if (zones != null) {
					for (SISZoneMapItem zone : zones) {
						collectBinariesFromImages(zone.getImages(), binaries);
					}
				}
				// Reached whenever Gson returned an object, even if every list in it is null.
				types.add(new SISMapDataType());
				return DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION;
			}
			return DataTypeParserResult.PARSER_ERROR;
		}
	};

	@Override
	public DataTypeParser getDataTypeParser() {
		return mMapDataTypeParser;
	}

	@Override
	public String getName() {
		return DATA_TYPE;
	}

	/**
	 * Returns null rather than throwing when Gson reports a JsonSyntaxException.
	 */
	public static SISMapData getSISMapData(String text) {
		Gson gson = new GsonBuilder().create();
		SISMapData data;
		try {
			data = gson.fromJson(text, SISMapData.class);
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
