/*
 * Static logging facade that writes to Android logcat and, when enabled, to a buffered file.
 * Tag-based calls go through one general GroupLevelLogger. Library-based calls look up a
 * GroupLevelLogger by the library's name and are dropped unless that library was registered first.
 * Each GroupLevelLogger keeps one LogLevelHandler per level at or above its threshold, and a level
 * without a handler is silently discarded. All shared state, including the file stream and the
 * date formatter, is accessed under one ReentrantLock, which the nested classes lock again while
 * the caller already holds it.
 */
package de.dalnovan.sisframework.internal.log;

import de.dalnovan.sisframework.LibraryInterface;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SISLog {

	/**
	 * A 12-hour clock pattern without an AM/PM marker. SimpleDateFormat keeps internal state while
	 * formatting, and here it is used only while mLogWriteLock is held.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("hh:mm:ss");
	/**
	 * Produces lines of the form time: [LEVEL] tag : message, each ended by a newline.
	 */
	private static final String FILE_LOG_FORMAT = "%s: [%s] %s : %s\n";
	
	private static boolean mLogEnabled = true;
	/**
	 * Global threshold, which is also the starting level of every newly registered library logger.
	 */
	private static LogLevel mMinLogLevel = LogLevel.VERBOSE;
	/**
	 * Must be reentrant because the public methods hold it while calling into LogLevelHandler and
	 * GroupLevelLogger, which lock it again.
	 */
	private static Lock mLogWriteLock = new ReentrantLock();
	/**
	 * Null until file logging is enabled; each handler also writes every entry here while it is
	 * set.
	 */
	private static PrintStream mPrintStream;
	
	/**
	 * Per-library loggers keyed by LibraryInterface.getName(), so two libraries with equal names
	 * share one entry.
	 */
	private static HashMap<String, GroupLevelLogger> mLibraryLogLevel = new HashMap<String, GroupLevelLogger>();
	/**
	 * Static fields are initialised in declaration order, so this line has to follow mLogWriteLock
	 * and mMinLogLevel: the GroupLevelLogger constructor locks the first and reads the second.
	 */
	private static GroupLevelLogger mGeneralLogLevel = new GroupLevelLogger(mMinLogLevel);
	
	/**
	 * The one-letter methods only choose the level; filtering and output happen in logLowLevel.
	 */
	public static void e(String tag, String text) {
		logLowLevel(tag, LogLevel.ERROR, text);
	}
	
	public static void w(String tag, String text) {
		logLowLevel(tag, LogLevel.WARNING, text);
	}
	
	public static void i(String tag, String text) {
		logLowLevel(tag, LogLevel.INFO, text);
	}
	
	public static void d(String tag, String text) {
		logLowLevel(tag, LogLevel.DEBUG, text);
	}
	
	public static void v(String tag, String text) {
		logLowLevel(tag, LogLevel.VERBOSE, text);
	}
	
	public static void e(String tag, Throwable e) {
		logLowLevel(tag, LogLevel.ERROR, e);
	}
	
	public static void w(String tag, Throwable e) {
		logLowLevel(tag, LogLevel.WARNING, e);
	}
	
	public static void i(String tag, Throwable e) {
		logLowLevel(tag, LogLevel.INFO, e);
	}
	
	public static void d(String tag, Throwable e) {
		logLowLevel(tag, LogLevel.DEBUG, e);
	}
	
	public static void v(String tag, Throwable e) {
		logLowLevel(tag, LogLevel.VERBOSE, e);
	}
	
	/**
	 * Formatting variants. String.format runs only after the level passes the filter, so filtered
	 * calls skip the formatting cost.
	 */
	public static void e(String tag, String text, Object ...args) {
		logLowLevel(tag, LogLevel.ERROR, text, args);
	}
	
	public static void w(String tag, String text, Object ...args) {
		logLowLevel(tag, LogLevel.WARNING, text, args);
	}
	
	public static void i(String tag, String text, Object ...args) {
		logLowLevel(tag, LogLevel.INFO, text, args);
	}
	
	public static void d(String tag, String text, Object ...args) {
		logLowLevel(tag, LogLevel.DEBUG, text, args);
	}
	
	public static void v(String tag, String text, Object ...args) {
		logLowLevel(tag, LogLevel.VERBOSE, text, args);
	}
	
	/* -- LIBRARY -- */
	public static void e(LibraryInterface library, String text) {
		// Library variants log under the library's name instead of a tag, and only for a library
		// registered with registerLibraryLogger.
		logLowLevel(library, LogLevel.ERROR, text);
	}
	
	public static void w(LibraryInterface library, String text) {
		logLowLevel(library, LogLevel.WARNING, text);
	}
	
	public static void i(LibraryInterface library, String text) {
		logLowLevel(library, LogLevel.INFO, text);
	}
	
	public static void d(LibraryInterface library, String text) {
		logLowLevel(library, LogLevel.DEBUG, text);
	}
	
	public static void v(LibraryInterface library, String text) {
		logLowLevel(library, LogLevel.VERBOSE, text);
	}
	
	public static void e(LibraryInterface library, Throwable e) {
		logLowLevel(library, LogLevel.ERROR, e);
	}
	
	public static void w(LibraryInterface library, Throwable e) {
		logLowLevel(library, LogLevel.WARNING, e);
	}
	
	public static void i(LibraryInterface library, Throwable e) {
		logLowLevel(library, LogLevel.INFO, e);
	}
	
	public static void d(LibraryInterface library, Throwable e) {
		logLowLevel(library, LogLevel.DEBUG, e);
	}
	
	public static void v(LibraryInterface library, Throwable e) {
		logLowLevel(library, LogLevel.VERBOSE, e);
	}
	
	public static void e(LibraryInterface library, String text, Object ...args) {
		logLowLevel(library, LogLevel.ERROR, text, args);
	}
	
	public static void w(LibraryInterface library, String text, Object ...args) {
		logLowLevel(library, LogLevel.WARNING, text, args);
	}
	
	public static void i(LibraryInterface library, String text, Object ...args) {
		logLowLevel(library, LogLevel.INFO, text, args);
	}
	
	public static void d(LibraryInterface library, String text, Object ...args) {
		logLowLevel(library, LogLevel.DEBUG, text, args);
	}
	
	public static void v(LibraryInterface library, String text, Object ...args) {
		logLowLevel(library, LogLevel.VERBOSE, text, args);
	}
	
	
	/**
	 * Registers a new library logging tag.
	 * 
	 * @param library The library to register.
	 */
	public static void registerLibraryLogger(LibraryInterface library) {
		
		if(library == null) {
			return;
		}
		
		mLogWriteLock.lock();
		try {
			// A library that is registered again keeps its existing logger and level.
			if(mLibraryLogLevel.containsKey(library.getName()) == false) {
				// New library loggers start at the current global level.
				mLibraryLogLevel.put(library.getName(), new GroupLevelLogger(mMinLogLevel));
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
		
	/**
	 * Unregisters a registered library logging tag.
	 * 
	 * @param library The library to unregister.
	 */
	public static void unregisterLibraryLogger(LibraryInterface library) {
		
		if(library == null) {
			return;
		}
		
		mLogWriteLock.lock();
		try {
			// Later log calls for this library are dropped until it is registered again.
			mLibraryLogLevel.remove(library.getName());
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static boolean isLibraryLoggerRegistered(LibraryInterface library) {
		
		if(library == null) {
			return false;
		}
		
		mLogWriteLock.lock();
		try {
			return mLibraryLogLevel.get(library.getName()) != null;
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static LogLevel getLogLevel() {
		
		LogLevel ret;
		
		mLogWriteLock.lock();
		try {
			ret = mMinLogLevel;
		} finally {
			mLogWriteLock.unlock();
		}
		
		return ret;
	}
	
	public static LogLevel getLogLevel(LibraryInterface library) {
		
		if(library != null) {
			
			mLogWriteLock.lock();
			try {
				GroupLevelLogger logger = mLibraryLogLevel.get(library.getName());
				if(logger != null) {
					return logger.getLogLevel();
				}
			} finally {
				mLogWriteLock.unlock();
			}
		}
		
		// Returned when the library is null or has not been registered.
		return null;
	}
	
	public static void setLogLevel(LogLevel logLevel) {
		
		if(logLevel == null) {
			return;
		}
		
		mLogWriteLock.lock();
		try {
			// Setting the global level resets every registered library to it, discarding any level
			// that was set per library.
			mMinLogLevel = logLevel;
			
			mGeneralLogLevel.setLogLevel(mMinLogLevel);
			
			for(Map.Entry<String, GroupLevelLogger> entry : mLibraryLogLevel.entrySet()) {
				if(entry != null) {
					entry.getValue().setLogLevel(mMinLogLevel);
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static void setLogLevel(LibraryInterface library, LogLevel logLevel) {
		
		if(library == null || logLevel == null) {
			return;
		}
		
		mLogWriteLock.lock();
		try {
			GroupLevelLogger logger = mLibraryLogLevel.get(library.getName());
			// A library that is not registered is ignored.
			if(logger != null) {
				logger.setLogLevel(logLevel);
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static void setLogsEnabled(boolean logsEnabled) {
		
		mLogWriteLock.lock();
		try {
			// Master switch, checked at the start of every log call before any level lookup.
			mLogEnabled = logsEnabled;
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static void setLogToFileEnabled(String path, boolean append) {
		
		if(path == null) {
			return;
		}
		
		mLogWriteLock.lock();
		try {
			// The new stream is opened before the old one is closed, so if opening fails with
			// FileNotFoundException, the previous file keeps receiving output. Output is buffered
			// and reaches the file on flush or close.
			PrintStream printStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(path, append)));
			if(mPrintStream != null) {
				mPrintStream.flush();
				mPrintStream.close();
			}
			mPrintStream = printStream;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static void setLogToFileDisabled() {
		
		mLogWriteLock.lock();
		try {
			// Flushes buffered lines, then closes the current file.
			if(mPrintStream != null) {
				mPrintStream.flush();
				mPrintStream.close();
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	/**
	 * Writes buffered file lines to disk; without it, recent entries may remain in memory.
	 */
	public static void flushLogFile() {
		
		mLogWriteLock.lock();
		try {
			if(mPrintStream != null) {
				mPrintStream.flush();
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	public static boolean areLogsEnabled() {
		
		return mLogEnabled;
	}
	
	/**
	 * Looks up the library's logger, then the handler for the level. The message is dropped if the
	 * library is unregistered (no logger) or the level is above the threshold (no handler).
	 */
	private static void logLowLevel(LibraryInterface library, LogLevel logLevel, String log) {
		
		mLogWriteLock.lock();
		try {
			if(mLogEnabled == true) {
				GroupLevelLogger logger = mLibraryLogLevel.get(library.getName());
				if(logger != null) {
					LogLevelHandler logLevelHandler = logger.getLogLevelHandler(logLevel);
					if(logLevelHandler != null) {
						logLevelHandler.log(library.getName(), log);
					}
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	private static void logLowLevel(LibraryInterface library, LogLevel logLevel, Throwable e) {
		
		mLogWriteLock.lock();
		try {
			if(mLogEnabled == true) {
				GroupLevelLogger logger = mLibraryLogLevel.get(library.getName());
				if(logger != null) {
					LogLevelHandler logLevelHandler = logger.getLogLevelHandler(logLevel);
					if(logLevelHandler != null) {
						logLevelHandler.log(library.getName(), e);
					}
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	/**
	 * Formats only after both lookups succeed, so dropped messages are never formatted.
	 */
	private static void logLowLevel(LibraryInterface library, LogLevel logLevel, String format, Object ...args) {
		
		mLogWriteLock.lock();
		try {
			if(mLogEnabled == true) {
				GroupLevelLogger logger = mLibraryLogLevel.get(library.getName());
				if(logger != null) {
					LogLevelHandler logLevelHandler = logger.getLogLevelHandler(logLevel);
					if(logLevelHandler != null) {
						String text = String.format(format, args);
						logLevelHandler.log(library.getName(), text);
					}
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	/**
	 * Tag calls use the general logger, which exists from class initialisation on, so only the
	 * master switch and the level decide.
	 */
	private static void logLowLevel(String tag, LogLevel logLevel, Throwable e) {
		
		mLogWriteLock.lock();
		try {
			if(mLogEnabled == true) {
				LogLevelHandler logLevelHandler = mGeneralLogLevel.getLogLevelHandler(logLevel);
				if(logLevelHandler != null) {
					logLevelHandler.log(tag, e);
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	private static void logLowLevel(String tag, LogLevel logLevel, String text) {
				
		mLogWriteLock.lock();
		try {
			if(mLogEnabled == true) {
				LogLevelHandler logLevelHandler = mGeneralLogLevel.getLogLevelHandler(logLevel);
				if(logLevelHandler != null) {
					logLevelHandler.log(tag, text);
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	private static void logLowLevel(String tag, LogLevel logLevel, String text, Object ...args) {
		
		mLogWriteLock.lock();
		try {
			if(mLogEnabled == true) {
				LogLevelHandler logLevelHandler = mGeneralLogLevel.getLogLevelHandler(logLevel);
				if(logLevelHandler != null) {
					String out = String.format(text, args);
					logLevelHandler.log(tag, out);
				}
			}
		} finally {
			mLogWriteLock.unlock();
		}
	}
	
	private static class LogLevelHandler {
		
		private int mPriority;
		private LogLevel mLogLevel;
		
		public LogLevelHandler(LogLevel logLevel) {
			
			mPriority = getPriorityFromLogLevel(logLevel);
			mLogLevel = logLevel;
		}
		
		/**
		 * Maps each level to the android.util.Log priority passed to Log.println.
		 */
		private int getPriorityFromLogLevel(LogLevel logLevel) {
			
			switch(logLevel) {
			case DEBUG:
				return android.util.Log.DEBUG;
				
			case ERROR:
				return android.util.Log.ERROR;
				
			case INFO:
				return android.util.Log.INFO;
				
			case VERBOSE:
				return android.util.Log.VERBOSE;
				
			case WARNING:
				return android.util.Log.WARN;
			}
			
			// Reached only for a constant missing from the switch; each of the five current
			// constants returns above.
			return android.util.Log.DEBUG;
		}
		
		/**
		 * Writes the throwable as two entries, first its message and then the full stack trace, to
		 * logcat and, if a file is open, to the file.
		 */
		public void log(String tag, Throwable e) {
			
			mLogWriteLock.lock();
			try {
				String stacktrace = android.util.Log.getStackTraceString(e);
				// Prefixing an empty string turns a null message into the text null, so println
				// always receives a string.
				android.util.Log.println(mPriority, tag, "" + e.getMessage());
				android.util.Log.println(mPriority, tag, stacktrace);
				
				if(mPrintStream != null) {
					mPrintStream.printf(FILE_LOG_FORMAT, DATE_FORMAT.format(Calendar.getInstance().getTime()), mLogLevel, tag, e.getMessage());
					mPrintStream.printf(FILE_LOG_FORMAT, DATE_FORMAT.format(Calendar.getInstance().getTime()), mLogLevel, tag, stacktrace);
				}
			} finally {
				mLogWriteLock.unlock();
			}
		}
		
		/**
		 * Locks again inside the caller's hold on the same reentrant lock, so both file writes and
		 * logcat writes are serialised.
		 */
		public void log(String tag, String log) {
			
			mLogWriteLock.lock();
			try {
				android.util.Log.println(mPriority, tag, log);
				
				if(mPrintStream != null) {
					mPrintStream.printf(FILE_LOG_FORMAT, DATE_FORMAT.format(Calendar.getInstance().getTime()), mLogLevel, tag, log);
				}
			} catch(NullPointerException e) {
				e.printStackTrace();
			} finally {
				mLogWriteLock.unlock();
			}
		}
	}
	
	/**
	 * Holds the threshold and the level-to-handler map for one log group: the general group or one
	 * library.
	 */
	private static class GroupLevelLogger {
		
		private LogLevel mMinLogLevel;
		private HashMap<LogLevel, LogLevelHandler> mLogger;
		
		public GroupLevelLogger(LogLevel minLogLevel) {
			
			mLogWriteLock.lock();
			
			try {
				mMinLogLevel = minLogLevel;
				mLogger = new HashMap<LogLevel, LogLevelHandler>();
				
				for(LogLevel logLevel : LogLevel.values()) {
					// ERROR comes first in LogLevel, so compareTo >= 0 keeps the threshold and
					// every more severe level. Example: with threshold INFO, ERROR, WARNING and
					// INFO get handlers, while DEBUG and VERBOSE get none and are dropped.
					if(mMinLogLevel.compareTo(logLevel) >= 0) {
						mLogger.put(logLevel, new LogLevelHandler(logLevel));
					}
				}
			} finally {
				mLogWriteLock.unlock();
			}
		}
		
		public LogLevelHandler getLogLevelHandler(LogLevel logLevel) {
			
			mLogWriteLock.lock();
			
			try {
				// Null means this level is filtered out for the group.
				return mLogger.get(logLevel);
			} finally {
				mLogWriteLock.unlock();
			}
		}
		
		public LogLevel getLogLevel() {
			
			mLogWriteLock.lock();
			
			try {
				return mMinLogLevel;
			} finally {
				mLogWriteLock.unlock();
			}
		}
		
		public void setLogLevel(LogLevel logLevel) {

			mLogWriteLock.lock();

			try {
				mMinLogLevel = logLevel;
				// Builds a fresh map instead of editing the old one, using the same rule as the
				// constructor to decide which levels get handlers.
				mLogger = new HashMap<LogLevel, LogLevelHandler>();

				for(LogLevel logLevelWalker : LogLevel.values()) {
					if(mMinLogLevel.compareTo(logLevelWalker) >= 0) {

						mLogger.put(logLevelWalker, new LogLevelHandler(logLevelWalker));
					}
				}
			} finally {
				mLogWriteLock.unlock();
			}
		}
	}
}
