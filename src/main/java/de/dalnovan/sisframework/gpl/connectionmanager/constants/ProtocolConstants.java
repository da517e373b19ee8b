package de.dalnovan.sisframework.gpl.connectionmanager.constants;

/**
 @class	   ProtocolConstants
 @brief    Klasse für das Framework unterstützte Konstanten in Verbindung mit dem Netzwerk Protokoll
 @details  Klasse für das Framework unterstützte Konstanten in Verbindung mit dem Netzwerk Protokoll
 */
public final class ProtocolConstants {
	
    public static final String HEADER_KEY_CONTENT_TYPE 			= "Content-type";
    public static final String HEADER_KEY_ACCEPT 				= "Accept";
    /**
     * The name says ETag, but this is the conditional request header that carries a stored ETag.
     */
    public static final String HEADER_KEY_ETAG_KEY 				= "If-None-Match";
    public static final String HEADER_KEY_LAST_MODIFIED 		= "If-Modified-Since";
    public static final String HEADER_KEY_AUTHORIZATION 		= "Authorization";
    
    public static final String HEADER_VALUE_APP_JSON 			= "application/json";
    public static final String HEADER_VALUE_TEXT_PLAIND 		= "text/plain";
    public static final String HEADER_VALUE_URL_ENCODED			= "application/x-www-form-urlencoded";
    
    /**
     * Milliseconds: 60*1000 = 60000, one minute.
     */
    public static final int HTTP_CONNECTION_TIMEOUT 			= 60*1000;
    public static final int HTTP_READ_TIMEOUT 					= 60*1000;
    /**
     * VERSION and PLATFORM are path segments of the update URL.
     */
    public static final String VERSION 							= "1";
    public static final String PLATFORM 						= "android";

    
    private ProtocolConstants() {}
}
