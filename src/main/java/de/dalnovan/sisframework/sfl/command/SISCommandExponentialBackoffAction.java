package de.dalnovan.sisframework.sfl.command;

/**
 *  LIMIT ... limit reached interval set and sent if failed uploads were more than maxFailures 
 * 
 * SLOWDOWN ... interval increased and sent if number of failed uploads was more than maxFailures 
 * 
 * SPEEDUP ... interval decreased and sent in uploadRequestResultListener if last upload was successful and current interval larger then teamUploadInterval 
 * 
 * NORMAL ... interval reset and sent in uploadRequestResultListener if last upload was successful and current interval smaller then teamUploadInterval 
 *  
 */
public enum SISCommandExponentialBackoffAction{
	/**
	 * SLOWDOWN and LIMIT are sent only after failed uploads. SPEEDUP and NORMAL are sent after
	 * each successful upload.
	 */
	SLOWDOWN,
	SPEEDUP,
	LIMIT,
	NORMAL;
}
