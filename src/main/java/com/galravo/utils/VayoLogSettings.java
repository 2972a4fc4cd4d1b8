package com.galravo.utils;

import android.os.Environment;

import java.text.SimpleDateFormat;

/**
 * class used to play with all of VayoLog settings <br/>
 */
public class VayoLogSettings {
	/**
	 * Must stay declared above LOG_ROOT_PATH, whose initializer reads it at class load.
	 */
	static String LOG_ROOT_FOLDER = ".vayo";	// the root folder on external SD to create all logs from
	
	static String LOG_ROOT_PATH = composeFullRootPath(LOG_ROOT_FOLDER+"/tmp"); // path for devices
	public static String getDefaultLogRootFolder() {
		return LOG_ROOT_FOLDER;
	}
	public static void setLogRootPath(String rootPath) {
		// VayoLog keeps its log folder once set, so a later change does not move file writing.
		LOG_ROOT_PATH = composeFullRootPath(rootPath);
	}
	private static String composeFullRootPath(String rootPath) {
		// Adds a slash only when missing, e.g. "/sdcard" + "/" + ".vayo/tmp".
		return Environment.getExternalStorageDirectory()+""+
				(Environment.getExternalStorageDirectory().getAbsolutePath().endsWith("/")?"":"/")+rootPath;
	}
	  
	/** tag for log to be applied as prefix on all logs */
	static String LOGGER_TAG = "VL";
	
	/** this value is used to indicate the module which is referenced in the message, this should be constant */
	static String MODULE_DEFAULT_TAG = "NDEF";
	
	/** set this flag to true to use file logging */
	static boolean IS_TO_USE_LOG_FILE = false;
	
	/** flag that determines is application is debug mode or release */
	static boolean IS_DEBUG = false;
	
	/** flag to set that will prompt stack trace into logs */
	static boolean IS_TO_PRINT_STACKTRACE = true;
	
	/** maximum number of log records kept in memory, the oldest is dropped first */
	static int logRecordMaxNumber = 100;
	
	/** sets lifecycle of log files to its folder */
	static long LOG_FILE_TIMEOUT = 1000*60*60*24*4; // 4 days
	
	/** used for log records timestamps */
	static SimpleDateFormat lrDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	
	/** used for log file names */
	static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyMMdd");

	public static void setLogFileTimeout(long logFileTimeout) {
		LOG_FILE_TIMEOUT = logFileTimeout;
	}

	public static void setLOGGER_TAG(String lOGGER_TAG) {
		LOGGER_TAG = lOGGER_TAG;
	}
	
	public static void setMODULE_DEFAULT_TAG(String mODULE_DEFAULT_TAG) {
		MODULE_DEFAULT_TAG = mODULE_DEFAULT_TAG;
	}

	public static void setIS_TO_USE_LOG_FILE(boolean iS_TO_USE_LOG_FILE) {
		IS_TO_USE_LOG_FILE = iS_TO_USE_LOG_FILE;
	}

	public static void setLogRecordMaxNumber(int logRecordMaxNumber) {
		// VayoLog reads this when trimming each record; its initial capacity was taken at class
		// load.
		VayoLogSettings.logRecordMaxNumber = logRecordMaxNumber;
	}

	public static void setLrDateFormat(SimpleDateFormat lrDateFormat) {
		VayoLogSettings.lrDateFormat = lrDateFormat;
	}

	public static void setFileDateFormat(SimpleDateFormat fileDateFormat) {
		VayoLogSettings.fileDateFormat = fileDateFormat;
	}

	public static void setIS_DEBUG(boolean iS_DEBUG) {
		IS_DEBUG = iS_DEBUG;
	}

	public static boolean isDebug() {
		return IS_DEBUG;
	}
	
	public static void setIsToPrintStacktrace(boolean printStacktrace) {
		IS_TO_PRINT_STACKTRACE = printStacktrace;
	}
	
}
