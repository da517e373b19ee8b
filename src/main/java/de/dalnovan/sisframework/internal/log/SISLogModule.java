package de.dalnovan.sisframework.internal.log;

import de.dalnovan.sisframework.LibraryInterface;

/**
 * Defines a module for receiving log messages from a library.
 */
public class SISLogModule {

	/**
	 * LibraryInterface that is responsible for Logging
	 */
    private LibraryInterface mLibraryInterface;

    /**
     * Constructs a log module instance for the provided library interface.
     * Will automatically register itself as logger of the provided library interface.
     * It is also possible to enable or disable this log module at runtime.
     *
     * @param libraryInterface - The library whose log messages are received
     */
    public SISLogModule(LibraryInterface libraryInterface) {
        // The interface is stored before setEnabled runs, because registration and every later
        // call use it as the key in SISLog.
        mLibraryInterface = libraryInterface;
        // A new module is registered at once, so it receives log messages without any further
        // call.
        setEnabled(true);
    }

    /**
     * Enables or disables this log module at runtime.
     * If this log module is disabled the concrete module has to call this method to get
     * the log messages again.
     * @param enabled - true to register the library logger, false to unregister it
     */
    public void setEnabled(boolean enabled) {
    	// Registration state lives in SISLog rather than in this object, so several modules built
    	// on the same interface share one registration.
    	if(enabled) {
    		SISLog.registerLibraryLogger(mLibraryInterface);
    	} else {
    		SISLog.unregisterLibraryLogger(mLibraryInterface);
    	}
    }
    
    /**
     * Indicates whether this log module receives log messages from the library.
     * @return true if the library logger is registered
     */
    public boolean isEnabled() {
    	// This reads SISLog's state instead of a local flag, so it also reflects registration
    	// changes made elsewhere for this interface.
    	return SISLog.isLibraryLoggerRegistered(mLibraryInterface);
    }
    
    /**
     * Sets the log level for this log module.
     * @param logLevel - The new log level
     */
    public void setLogLevel(LogLevel logLevel) {
    	// The level is kept per library interface in SISLog, so modules sharing an interface also
    	// share a level.
    	SISLog.setLogLevel(mLibraryInterface, logLevel);
    }
    
    /**
     * Returns the current log level of the log module.
     * @return the current log level
     */
    public LogLevel getLogLevel(){
    	return SISLog.getLogLevel(mLibraryInterface);
    }
    
    /**
     * Logs the given message with Log Level.Error
     * @param message - The message to log
     */
    public void e(String message) {
    	// Every log method only forwards to SISLog, passing the stored interface as the source.
    	SISLog.e(mLibraryInterface, message);
    }
    
    /**
     * Logs the given message with Log Level.Warning
     * @param message - The message to log
     */
    public void w(String message) {
    	SISLog.w(mLibraryInterface, message);
    }
    
    /**
     * Logs the given message with Log Level.Info
     * @param message - The message to log
     */
    public void i(String message) {
    	SISLog.i(mLibraryInterface, message);
    }
    
    /**
     * Logs the given message with Log Level.Debug
     * @param message - The message to log
     */
    public void d(String message) {
    	SISLog.d(mLibraryInterface, message);
    }
    
    /**
     * Logs the given message with Log Level.Verbose
     * @param message - The message to log
     */
    public void v(String message) {
    	SISLog.v(mLibraryInterface, message);
    }
    
    /**
     * Logs the given throwable with Log Level.Error
     * @param t - The throwable to log
     */
    public void e(Throwable t) {
    	SISLog.e(mLibraryInterface, t);
    }
    
    /**
     * Logs the given throwable with Log Level.Warning
     * @param t - The throwable to log
     */
    public void w(Throwable t) {
    	SISLog.w(mLibraryInterface, t);
    }
    
    /**
     * Logs the given throwable with Log Level.Info
     * @param t - The throwable to log
     */
    public void i(Throwable t) {
    	SISLog.i(mLibraryInterface, t);
    }
    
    /**
     * Logs the given throwable with Log Level.Debug
     * @param t - The throwable to log
     */
    public void d(Throwable t) {
    	SISLog.d(mLibraryInterface, t);
    }
    
    /**
     * Logs the given throwable with Log Level.Verbose
     * @param t - The throwable to log
     */
    public void v(Throwable t) {
    	SISLog.v(mLibraryInterface, t);
    }

    /**
     * Logs with the given message and argument with Log Level.Error
     * @param message - Message to log. Can be a formatted string
     * @param arguments - The arguments to be used by the given message format
     */
    public void e(String message, Object... arguments) {
    	// A call with just a string, such as e("x"), resolves to e(String) and not to this
    	// overload, because Java prefers the non-varargs method.
    	SISLog.e(mLibraryInterface, message, arguments);
    }
    
    /**
     * Logs with the given message and argument with Log Level.Warning
     * @param message - Message to log. Can be a formatted string
     * @param arguments - The arguments to be used by the given message format
     */
    public void w(String message, Object... arguments) {
    	SISLog.w(mLibraryInterface, message, arguments);
    }
    
    /**
     * Logs with the given message and argument with Log Level.Info
     * @param message - Message to log. Can be a formatted string
     * @param arguments - The arguments to be used by the given message format
     */
    public void i(String message, Object... arguments) {
    	SISLog.i(mLibraryInterface, message, arguments);
    }
    
    /**
     * Logs with the given message and argument with Log Level.debug
     * @param message - Message to log. Can be a formatted string
     * @param arguments - The arguments to be used by the given message format
     */
    public void d(String message, Object... arguments) {
    	SISLog.d(mLibraryInterface, message, arguments);
    }
    
    /**
     * Logs with the given message and argument with Log Level.Verbose
     * @param message - Message to log. Can be a formatted string
     * @param arguments - The arguments to be used by the given message format
     */
    public void v(String message, Object... arguments) {
    	SISLog.v(mLibraryInterface, message, arguments);
    }
}
