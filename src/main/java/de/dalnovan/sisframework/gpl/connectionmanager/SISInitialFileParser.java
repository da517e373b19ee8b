package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class for parsing initial files. <br>
 * It splits the JSON content into data types, ETag and last-modified value.
 */
class SISInitialFileParser
{
	private static final String TAG = SISInitialFileParser.class.getSimpleName();
	private static final String ETAG = "etag";
	private static final String LAST_MODIFIED = "last-modified";
	private HashMap<String, String> mDataTypesHM;
	private String mEtag;
	private String mLastModified;

	/**
	 * Creates parser of initial file. When object is created whole initial file is parsed.
	 * 
	 * @param initialFileString
	 *            content of the initial file
	 */
	public SISInitialFileParser(String initialFileString)
	{
		SISLog.d(TAG, "SISInitialFileParser(): file[%s]", initialFileString);
		JSONObject initialHashMap;
		// With null input nothing is parsed, and all three getters return null.
		if (initialFileString != null)
		{
			try
			{
				initialHashMap = new JSONObject(initialFileString);
				createDataTypesMap(initialHashMap);
			}
			catch (Exception e)
			{
				SISLog.e(TAG, e);
			}
		}
	}

	protected void createDataTypesMap(JSONObject initialHashMap) throws JSONException
	{
		// The map is replaced on every call, so entries from an earlier call are lost.
		mDataTypesHM = new HashMap<String, String>();
		Iterator<String> jsonObjIter = initialHashMap.keys();
		String key = null;
		String value = null;
		if (jsonObjIter != null)
		{
			while (jsonObjIter.hasNext())
			{
				key = jsonObjIter.next();
				value = initialHashMap.getString(key);
				// etag and last-modified are matched case-insensitively and kept out of the data
				// type map. Every other key becomes a data type.
				if (ETAG.equalsIgnoreCase(key))
				{
					SISLog.d(TAG, "createDataTypesMap(): etag, value[%s]", value);
					mEtag = value;
				}
				else if (LAST_MODIFIED.equalsIgnoreCase(key))
				{
					SISLog.d(TAG, "createDataTypesMap(): last-modified, value[%s]", value);
					mLastModified = value;
				}
				else
				{
					SISLog.d(TAG, "createDataTypesMap(): key[%s], value[%s]", key, value);
					mDataTypesHM.put(key, value);
				}
			}
		}
	}

	/**
	 * Gets hash map with data types and their values
	 * 
	 * @return data types map, or null if nothing was parsed
	 */
	public HashMap<String, String> getDataTypes()
	{
		return mDataTypesHM;
	}

	/**
	 * Gets ETag for current data.
	 * 
	 * @return ETag
	 */
	public String getETag()
	{
		return mEtag;
	}

	/**
	 * Gets LastModified string for current data.
	 * 
	 * @return last-modified value
	 */
	public String getLastModified()
	{
		return mLastModified;
	}
}
