package com.galravo.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * logger framework built on java.util.logging, covers:<br/>
 * > keeping the latest log records in memory<br/>
 * > writing a daily log file with a header describing the record format<br/>
 * > cleaning obsolete log files<br/>
 * > filtering out all non SEVERE logs when IS_DEBUG is off<br/>
 * > module tags prefixed to every message<br/>
 * > timing of methods using entering/exiting<br/>
 * <br/>
 * settings are changed through VayoLogSettings.
 */
public class VayoLog {

	/**
	 * Tag for this class's own messages to android.util.Log and its own INFO records.
	 */
	private static final String LOG_TAG = "VayoLog";
	
	public static final int LOGER_VERSION = 1;
	/**
	 * Tab and newline delimit fields and lines, which is why messages and stack traces are escaped
	 * before they fill the last two slots.
	 */
	public static final String RECORD_FORMAT =
			"%s.%s [Thread: %s,%s] %s\t%s\t%s\n%s\n%s";
	public static final String RECORD_SEPARATOR = "\n\n";

	public static Logger logger = Logger.getLogger("runSync Logger");
	public static ConcurrentHashMap<Integer, Long> startTimes = new ConcurrentHashMap<Integer, Long>();
	public static Vector<String> records = new Vector<String>(VayoLogSettings.logRecordMaxNumber);
	public static File logFileDir;
	public static FileOutputStream logFileOS;
	private static boolean unableToCrateLogShown;
	private static android.os.Handler handler;
	private static int recordCounter;

	/** integer variable defined for log handler, which signals that Log has been changed */
	public static final int LOG_CHANGED = 0;

	/** object used as lock to prevent its implemented handler multiple operations in one time */
	private static final Object HANDLER_LOCK = new Object();

	/** handler added to enable managing when a log is published*/
	private static Handler loggerHandler;

	static {
		// Added directly, so it is kept even when IS_DEBUG is off.
		records.add("Log Initialized: " + new Date(System.currentTimeMillis()));
		Log.i("[VL]", "[VL] Log Initialized: " + new Date(System.currentTimeMillis()));
		logger.addHandler(loggerHandler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				synchronized (HANDLER_LOCK) {
					// Filtered here as well as by the logger level, so records sent through
					// addLogHandler users or direct logger calls still respect IS_DEBUG.
					if (!VayoLogSettings.IS_DEBUG && record.getLevel() != Level.SEVERE) return;
					String recordStr = formatLogRecord(record);
					// Drops the oldest record at capacity, so memory holds at most
					// logRecordMaxNumber entries.
					if (records.size() >= VayoLogSettings.logRecordMaxNumber) records.removeElementAt(0);
					records.add(recordStr);
					// The file is written under the same lock, so file order matches memory order.
					writeLogRecordToFile(recordStr);
					if (handler != null) handler.sendEmptyMessage(LOG_CHANGED);
				}
			}

			@Override
			public void flush() {
				try {
					logFileOS.flush();
				} 
				catch (IOException e) {
					// no adaptation needed!
				}
			}

			@Override
			public void close() throws SecurityException {
				try {
					logFileOS.close();
				} 
				catch (IOException e) {
					// no adaptation needed!
				}
			}
		});
		// clear old logs
		clearOldLogs();
	}

	public static String getLogFileHeader() {
		// Keep the placeholder order in step with the argument order in formatLogRecord, since
		// readers parse files by this header.
		return "@VayoLog@ver="+LOGER_VERSION+"@recordSeparator="+RECORD_SEPARATOR+"@dateFormat="+VayoLogSettings.lrDateFormat.toPattern()+"@record_format="+
		String.format(RECORD_FORMAT, "{SequenceNumber}", "{Date}", "{Pid}", "{ThreadID}", "{LogLevel}", "{Class}", "{Method}", "[{ModuleTag}] {Message}", "{StackTrace}")+RECORD_SEPARATOR;
	}

	public static String formatLogRecord(LogRecord record) {
		ByteArrayOutputStream stacktrace = null;
		// With no throwable, or printing turned off, the last field is "NA".
		if(record.getThrown() != null && VayoLogSettings.IS_TO_PRINT_STACKTRACE) {
			try {
				stacktrace = new ByteArrayOutputStream();
				record.getThrown().printStackTrace(new PrintStream(stacktrace));
			} 
			finally {
				if( stacktrace != null ) {
					try {
						stacktrace.close();
					} 
					catch (Exception e) {
						// do nothing , just existing method
					}
				}
			}
		}
		return String.format(RECORD_FORMAT, 
				record.getSequenceNumber(),
						VayoLogSettings.lrDateFormat.format(new Date(record.getMillis())), 
						android.os.Process.myPid(),
						record.getThreadID() ,
						record.getLevel(),
						record.getSourceClassName(),
						record.getSourceMethodName(),
						addEscapeChars(record.getMessage()),
						stacktrace!=null?addEscapeChars(stacktrace.toString()):"NA");
	}

	private static String addEscapeChars(String str) {
		if( str == null )
			return str;
		// Keeps each message inside its field, e.g. "a<TAB>b" becomes "a\/tb".
		return str.replace("\t", "\\/t").replace("\n", "\\/n"); // add escape chars to tab and new-line 
	}

	private static void clearOldLogs() {
		int deleted = 0;
		try {
			File f = new File(VayoLogSettings.LOG_ROOT_PATH);
			if( f.exists() ) {
				// An unlistable folder gives null, which throws and reports the count deleted so
				// far.
				for (File file : f.listFiles()) {
					if( file.isFile() ) {
						if( System.currentTimeMillis() - file.lastModified() > VayoLogSettings.LOG_FILE_TIMEOUT ) {
							if(file.delete())
								deleted += 1;
						}
					}
				}
				// Goes through the handler just added, so with IS_DEBUG off this INFO line is
				// dropped.
				log(Level.INFO, "Success on clearing "+deleted+" log files", LOG_TAG);
			}
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Error while deleting old log files, managed to clear "+deleted+" files", e);
		}
	}

	private static boolean writeLogRecordToFile(String logRecord) {
		if(! VayoLogSettings.IS_TO_USE_LOG_FILE) 
			return false;
		boolean writeHeader = true;
		try {
			if( logFileDir == null )
				logFileDir = new File(VayoLogSettings.LOG_ROOT_PATH);
			if( ! logFileDir.exists() )
				logFileDir.mkdirs();

			File log = new File(VayoLog.logFileDir.getAbsolutePath(), VayoLogSettings.fileDateFormat.format(new Date(System.currentTimeMillis()))+".log");
			// A missing file for today's date means the day changed or the file is new; the stream
			// is reopened and a header written.
			writeHeader = !log.exists();
			if (logFileOS == null || writeHeader) {
				if( logFileOS != null ) {
					try {
						logFileOS.close();
					}
					catch(Exception e) {
						// do nothing, just existing method
					}	
				}
				// Append mode keeps records from earlier runs on the same day.
				logFileOS = new FileOutputStream(log, true);
				if(writeHeader)
					logFileOS.write(getLogFileHeader().getBytes());
			}

			logFileOS.write(logRecord.getBytes());
			logFileOS.write(RECORD_SEPARATOR.getBytes());
		} 
		catch (Exception e) {
			// Reported once only, so a failing folder does not flood android.util.Log on every
			// record.
			if( ! unableToCrateLogShown ) {
				Log.e(LOG_TAG, "Unable to create log file.", e);
				unableToCrateLogShown = true;
			}
			return false;
		}
		finally {
			if(logFileOS != null) {
				try {
					logFileOS.flush();
				} 
				catch (Exception e) {
					try {
						logFileOS.close();
					} 
					catch (Exception e2) {
					}
				}
			}
		}
		return true;
	}

	private static void validateDebugState() {
		// Run on every log call, so changes to IS_DEBUG take effect at once.
		if(VayoLogSettings.IS_DEBUG)
			logger.setLevel(Level.ALL);
		else
			logger.setLevel(Level.SEVERE);
	}

	public static void addLogHandler(Handler handler) {
		logger.addHandler(handler);
	}

	public static void removeLogHandler(Handler handler) {
		if(handler != null)
			logger.removeHandler(handler);
	}

	public static void setHandler(android.os.Handler handler) {
		VayoLog.handler = handler;
		if(handler != null)
			VayoLog.handler.sendEmptyMessage(LOG_CHANGED);
	}
	
	private static String getTag(Throwable e) {
		return getTag(e, null);
	}

	private static String getTag(Throwable e, String module) {
		if(e == null)
			return "["+(module==null?VayoLogSettings.MODULE_DEFAULT_TAG:module)+"] ";
		return "["+(module==null?VayoLogSettings.MODULE_DEFAULT_TAG:module)+"] ";
	}

	/**
	 * logs a Message with specified Level in Logger, with the default module tag
	 * @param level
	 * @param message
	 */
	public static void log(Level level, String message) {
		log(level, message, VayoLogSettings.MODULE_DEFAULT_TAG);
	}

	public static void log(Level level, String message, String module) {
		validateDebugState();
		// The caller is the first frame past VayoLog's own, whichever overload it called.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int i = 0;
		while (!VayoLog.class.getName().equals(trace[i].getClassName())) i++;
		while (VayoLog.class.getName().equals(trace[i].getClassName())) i++;
		StackTraceElement caller = trace[i];
		logger.logp(level, caller.getClassName(), caller.getMethodName(), getTag(null, module) + message);
	}

	/**
	 * logs a Message with specified Level in Logger, taking class and method from the Throwable stackTrace
	 * @param level
	 * @param message
	 * @param t
	 */
	public static void log(Level level, String message, Throwable t) {
		log(level, message, t, null);
	}
	
	public static void log(Level level, String message, Throwable t, String module) {
		validateDebugState();
		logger.logp(level, t.getStackTrace()[0].getClassName(), t.getStackTrace()[0].getMethodName(),
				getTag(t, module) + message, t); // cls & mth must be set! can be set to original or to our method
	}

	/**
	 * logs a Message with specified Level in Logger for the given class and method
	 * @param level
	 * @param cls
	 * @param mth
	 * @param message
	 */
	public static void log(Level level, Class cls, String mth, String message) {
		log(level, cls, mth, message, VayoLogSettings.MODULE_DEFAULT_TAG);
	}

	public static void log(Level level, Class cls, String mth, String message, String module) {
		validateDebugState();
		logger.logp(level, cls.getCanonicalName(), mth, getTag(null, module) + message);
	}

	/**
	 * logs a Message with specified Level and Throwable in Logger for the given class and method
	 * @param level
	 * @param cls
	 * @param mth
	 * @param message
	 * @param t
	 */
	public static void log(Level level, Class cls, String mth, String message, Throwable t) {
		log(level, cls, mth, message, t, null);
	}
	
	public static void log(Level level, Class cls, String mth, String message, Throwable t, String module) {
		validateDebugState();
		logger.logp(level, cls.getCanonicalName(), mth, getTag(t, module) + message, t); // cls & mth must be set! can be set to original or to our method
	}

	/**
	 * records the current time as the entering time of the method, used later by exiting
	 * @param c
	 * @param methodName
	 */
	public static void entering(Class c, String methodName) {
		entering(c, methodName, null);
	}

	public static void entering(Class c, String methodName, String module) {
		// Keyed by the hash of class name plus method name, so nested or concurrent entries of one
		// method overwrite each other's start time.
		startTimes.put((c.getCanonicalName()+methodName).hashCode(), System.currentTimeMillis());
	}

	/**
	 * adds a log with an "Exiting" field updated with time difference between exiting, last entering and now 
	 * @param c
	 * @param methodName
	 */
	public static void exiting(Class c, String methodName) {
		exiting(c, methodName, null);
	}
	
	public static void exiting(Class c, String methodName, String module) {
		long exiting = System.currentTimeMillis();
		validateDebugState();
		String msg = "";
		// Removed so each entering pairs with one exiting only.
		Long entered = startTimes.remove((c.getCanonicalName()+methodName).hashCode());
		long elapsed = entered == null?0:(exiting-entered);
		// subtract the default time zone offset so the date/time conversions print the elapsed duration
		elapsed -= TimeZone.getDefault().getRawOffset();
		if( entered != null ) {
			msg += String.format("\nENTERED: [time: %tT]", entered);
			msg += "\nEXITING: [elapsed: %tH:%tM:%tS.%tL] ";
			msg = String.format(msg, elapsed, elapsed, elapsed, elapsed);
		}
		else
			msg += "log called with exiting without matching entering!";
		msg = "\n<"+methodName+"> "+msg;
		logger.logp(Level.INFO, c.getCanonicalName(), methodName, getTag(null, module) + msg);
	}

}
