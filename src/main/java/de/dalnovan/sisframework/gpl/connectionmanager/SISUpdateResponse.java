package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 @class	   SISUpdateResponse
 @brief    Klasse für den Update Response
 @details  Klasse für den Update Response
 */
public class SISUpdateResponse extends SISResponse
{
	private final static String ETAG 				= "ETag";
	private final static String LAST_MODIFIED 		= "Last-Modified";
	/**
	 * Null until a body was parsed, and set back to null when the body is not valid JSON.
	 */
	private HashMap<String, String> mDataTypesMap;
	
	public SISUpdateResponse(SISRequest sisRequest, Integer statusCode,
			String serverReasonPhrase, Header[] headers, InputStream inputStream,
			Object customData)
	{
		super(sisRequest, statusCode, serverReasonPhrase, headers, inputStream,
				customData);
	}
	
	public SISUpdateResponse(SISRequest sisRequest, Integer statusCode,
			String serverReasonPhrase, Header[] headers,
			Object customData)
	{
		super(sisRequest, statusCode, serverReasonPhrase, headers, customData);
	}
	
	public SISUpdateResponse(SISRequest sisRequest, Exception exception, Object customData)
	{
		super(sisRequest, exception, customData);
	}

	@Override
	protected void handleStream( InputStream inputStream )
	{
		String content = Utils.streamToString(inputStream);
		SISLog.d(SISManager.GetSISConnectionManager(), "handleStream");
		try
		{
			/*
			 * Create a map with all key - value pairs
			 */
			createDataTypesMap( new JSONObject( content ) );
		}
		catch( JSONException je )
		{
			SISLog.d(SISManager.GetSISConnectionManager(), je);
			// Null rather than an empty map lets callers tell an unparsable body from an empty
			// JSON object.
			mDataTypesMap = null;
		}
	}
	
	protected void createDataTypesMap( JSONObject tempJSONObject ) throws JSONException
	{
		// Replaced on every call, so entries from an earlier body never remain.
		mDataTypesMap = new HashMap<String, String>();
		
		/*
		 * The dataTypesMap maps all returned data types with the data type id
		 */
		Iterator<String> keys = tempJSONObject.keys();
		
		if( keys != null )
		{
			while (keys.hasNext())
			{
				String tempKey = keys.next();
				String tempValue = tempJSONObject.getString(tempKey);
				SISLog.d(SISManager.GetSISConnectionManager(), "createDataTypesMap(): key[%s], value[%s]", tempKey, tempValue);
				mDataTypesMap.put(tempKey, tempValue);
			} 
		} // if( keys != null )
	}
	
	/**
	 * Liefert die vorhandenen Zuordnungen von Datentyp zu Datentypen Id zurück
	 * @return
	 * <br>{@link HashMap}
	 * */
	public HashMap<String, String> getDataTypesMap()
	{
		return this.mDataTypesMap;
	}
	
	/**
	 * Liefert den E-Tag für die nächste Update Anfrage
	 * @return
	 * <br>{@link String}
	 */
	public String getEtag()
	{
		// Returns null when there are no headers or no ETag header.
		String etag = null;
		Header[] headers = getResponseHeaders();
		
		if( headers != null )
		{
			for( Header header : headers )
			{
				// Header names are compared case-insensitively, and the first match wins.
				if( header.getName().equalsIgnoreCase(ETAG) == true )
				{
					etag = header.getValue();
					if( etag != null )
					{
						// All double quotes are removed, so "abc" is returned as abc and later
						// sent in If-None-Match without quotes.
						etag = etag.replaceAll("\"", "");
					}
					break;
				}
			} // for( Header header : headers )
		} // if( headers != null )
		
		return etag;
	}
	
	/**
	 * Liefert den last modified Parameter für die nächste Update Anfrage
	 * @return
	 * <br>{@link String}
	 */
	public String getLastModified()
	{
		String lastModified = null;
		
		Header[] headers = getResponseHeaders();
		
		if( headers != null )
		{
			for( Header header : headers )
			{
				if( header.getName().equalsIgnoreCase(LAST_MODIFIED) == true )
				{
					lastModified = header.getValue();
					if( lastModified != null )
					{
						// Quotes are removed here the same way as in getEtag.
						lastModified = lastModified.replaceAll("\"", "");
					}
					break;
				}
			} // for( Header header : headers )
		} // if( headers != null )
		
		return lastModified;
	}

}
