package de.dalnovan.sisframework.gpl.connectionmanager.constants;

/**
 @class	   HttpStatusCodes
 @brief    Klasse für die von uns unterstützten Http Status Codes
 */
public class HttpStatusCodes
{
	/**
	 * Only these two codes give a regular response. Any other code becomes an
	 * UnsupportedResponseException.
	 */
	public static final int SUCCESSFUL_200_OK 					= 200;
	public static final int REDIRECTION_304_NOT_MODIFIED 		= 304;
}
