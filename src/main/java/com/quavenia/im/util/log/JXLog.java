/*
 * Routes the app's log messages both to the Android console and, through a bounded queue drained
 * by LogWriter, into daily files under logFilepath. Every public level method funnels into the
 * private log chain. That chain filters by the minimum level, tags the text with a thread hash and
 * prints it. Once storage permission and a mounted external volume are confirmed, it wraps the
 * text in a LogRecord and enqueues it. The writer thread calls back into the static file helpers:
 * backupLogFile rotates a file that reached the size limit and deleteBackupFile trims the backups.
 * deleteExpiredLog removes files older than the retention window, and the path and date-format
 * fields here are shared with LogWriter, which builds file names from them.
 */
package com.quavenia.im.util.log;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.quavenia.im.chat.JXApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 客户端日志管理模块，负责写本地日志
 */
public final class JXLog {
	
	private JXLog() {}
	
	/**
	 * Gates all output of the v, d and i methods, while w and e ignore it; it starts false but the
	 * static initializer sets it to true.
	 */
	private static boolean mIsDebugMode = false;
	/**
	 * When false, records still reach the console but are never queued for the file writer.
	 */
	private static Boolean writeToFile = true;
	
	public enum Module{//这里面可以根据模块加不同的TAG以示区分，正式上线时，可以统一用APP自身的TAG
		login,
		config,
		file,
		contact,
		conversation,
		message,
		mcs,
		groupchat,
		chatroom,
		call,
		conference,
		network,
		token,
	}
	
	/**
	 * Console tag for every message printed here; LogWriter prints its own errors under a separate
	 * literal tag.
	 */
	public static  String TAG = "jiaxin";
	/**
	 * Message format: the thread hash, then the text, so thread hash 4711 and "hi" give "[4711]
	 * hi".
	 */
	private static final String CLASS_METHOD_LINE_FORMAT = "[%d] %s";
	/**
	 * Ends in a slash because getCurrentDayFilepath appends a file name directly; setLogFilePath
	 * replaces it with an app-specific directory.
	 */
	public static String logFilepath = android.os.Environment.getExternalStorageDirectory().getPath() + "/jiaxin/sdk/logs/";
	private static String logFilename = "jiaxin_log";
	/**
	 * Timestamp that LogWriter puts in front of each written line.
	 */
	public static SimpleDateFormat myLogSdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	/**
	 * Day stamp in file names; LogWriter looks for it in the current file's path to detect a new
	 * day, and deleteLogFile parses it back to judge a file's age.
	 */
	public static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Minimum priority that log() lets through, compared numerically with the android.util.Log
	 * constants, so VERBOSE lets everything pass.
	 */
	private static int logLevel = Log.VERBOSE;
	/**
	 * Stamp for rotated backups; its last six digits are the HHmmss that deleteBackupFile sorts
	 * on.
	 */
	private static SimpleDateFormat bakLogSdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
	/**
	 * Size limit in megabytes, converted to bytes in backupLogFile.
	 */
	private static int logFileBackupSize = 10;//10M
	/**
	 * Files dated more than this many days before now are removed by deleteLogFile.
	 */
	private static int logFileSaveDays = 3;//default three days
	/**
	 * How many of one day's .bak files deleteBackupFile keeps, counting from the latest time of
	 * day.
	 */
	private static int logFileBackupNumber = 1;//number of backups kept
	
	static {
		// Debug output is on from class load until setDebugMode or setLogLevel turns it off.
		mIsDebugMode = true;
		
		//初始化时注意application不要为空
		Context context = JXApplication.getInstance().getContext();
		// The context is fetched only to print it here and is not stored.
		Log.d(TAG, "jxlog init context=" + context + ", application=" + JXApplication.getInstance());
	}
	
	/**
	 * Moves file output to the package's own directory on external storage and prunes expired
	 * files there; files already written under the old path stay where they are.
	 */
	public static void setLogFilePath(Context context){
		Log.d(TAG, "jxlog setLogFilePath, context=" + context);
		String packageName = context.getPackageName();
		logFilepath = android.os.Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+packageName+"/logs/";
		deleteExpiredLog();
	}

	/**
	 * 设置日志级别是否显示日志到控制台，写入文件
	 * 
	 * @param isDebug
	 *            是否显示在IDE控制台
	 * @param isFile
	 *            是否将日志写入到文件中
	 * @param level
	 *            日志级别
	 */
	public static void setLogLevel(boolean isDebug, boolean isFile, int level) {
		// All three apply from the next call; level should be one of the five android.util.Log
		// priorities, since log() maps only those to a console call and a priority mark.
		mIsDebugMode = isDebug;
		writeToFile = isFile;
		logLevel = level;
	}

	/**
	 * 设置是否输出日志到控制台
	 * 
	 * @param isDebugMode
	 */
	public static void setDebugMode(boolean isDebugMode) {
		mIsDebugMode = isDebugMode;
	}

	/**
	 * Builds the path LogWriter writes to today, e.g. logFilepath + "jiaxin_log_" + today's
	 * yyyy-MM-dd + ".log".
	 */
	public static String getCurrentDayFilepath() {
		StringBuffer buf = new StringBuffer();
		buf.append(logFilepath);
		buf.append(logFilename);
		buf.append("_").append(logfile.format(Calendar.getInstance().getTime()));
		buf.append(".log");
		return buf.toString();
	}

	/**
	 * 打印的日志数据 参数 data String 日志内容 参数 logLevel int 日志级别
	 */
	private static void log(String data, int logLevel) {
		log(data, logLevel, null);
	}

	private static void log(String data, int logLevel, Throwable e) {
		// Filters by numeric priority: with logLevel at Log.INFO (4), a DEBUG (3) call is dropped
		// while WARN (5) passes.
		if (JXLog.logLevel <= logLevel) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			StackTraceElement stackItem = stack != null && stack.length > 5? stack[5] : stack[stack.length -1];
			log(data, logLevel, e, stackItem);
		}
	}

	private static void log(String data, int logLevel, Throwable e, StackTraceElement stackItem) {
		// Identifies the thread by its hash code, which groups one thread's lines but is not the
		// thread's system id.
		int tid = Thread.currentThread().hashCode();
		String logmsg = String.format(CLASS_METHOD_LINE_FORMAT, tid, data);
		// Stays empty for a level outside the five Log constants; then nothing is printed to the
		// console, but the record is still queued for the file.
		String priority = "";
		
		if (logLevel == Log.VERBOSE) {
			Log.v(TAG, logmsg);
			priority = "[V]";
		} else if (logLevel == Log.DEBUG) {
			Log.d(TAG, logmsg);
			priority = "[D]";
		} else if (logLevel == Log.INFO) {
			Log.i(TAG, logmsg);
			priority = "[I]";
		} else if (logLevel == Log.WARN) {
			Log.w(TAG, logmsg);
			priority = "[W]";
		} else if (logLevel == Log.ERROR) {
			if (e != null) {
				Log.e(TAG, logmsg, e);
			} else {
				Log.e(TAG, logmsg);
			}
			priority = "[E]";
		}
		
		// Console output is finished at this point; everything below only decides whether to queue
		// the line for the file.
		try {
			boolean authorized;
			// Below API 23 the storage permission is granted at install time, so no runtime check
			// is made.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				authorized = true;
			} else {
				Context context = JXApplication.getInstance().getContext();
				if (context == null) {
					Log.w(TAG, "application context is null, can't check permission");
					// Returns without queuing, so on API 23 and up nothing reaches the file while
					// the context is null.
					return;
				}
				// Android 6.0版本后需要动态申请这个权限
				if (context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
						android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
					authorized = false;
				} else {
					authorized = true;
				}
			}

			if (!authorized) {
				Log.e(TAG, "write external storage persimission not granted");
				return;
			}

			if (writeToFile && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (e != null) {
					// Only the file copy gets the full stack trace appended; the console already
					// received it through Log.e.
					String detail = Log.getStackTraceString(e);
					logmsg = String.format(CLASS_METHOD_LINE_FORMAT, tid, data + "\n" + detail);
				}
				LogRecord bean = new LogRecord();
				bean.setFileName(logFilename);
				bean.setTag(priority);
				bean.setMessage(logmsg);

				// offer on a bounded queue: with 2000 records already waiting this record is
				// dropped, and the boolean result is ignored here.
				LogWriter.enqueue(bean);
			}
		} catch (Exception ex) {
			Log.e(TAG, "throw exception + " + ex.getMessage(), ex);
		}
	}

	/**
	 * 打印trace级别的日志
	 * 
	 * @param data
	 *            String 日志信息
	 */
	private static void trace(String data) {
		if (mIsDebugMode) {
			log(data, Log.DEBUG);
		}
	}

	private static void v(String data) {
		if (mIsDebugMode) {
			log(data, Log.VERBOSE);
		}
	}

	public static void d(String data) {
		if (mIsDebugMode) {
			log(data, Log.DEBUG);
		}
	}
	
	/**
	 * Warnings and errors skip the debug-mode check and are filtered only by logLevel.
	 */
	public static void w(String data) {
		log(data, Log.WARN);
	}

	public static void i(String data) {
		if (mIsDebugMode) {
			log(data, Log.INFO);
		}
	}

	public static void e(String data) {
		log(data, Log.ERROR);
	}

	public static void e(String data, Throwable e) {
		log(data, Log.ERROR, e);
	}

	private static String append(Module module, String type, String operation, String msg) {
		StringBuffer buffer = new StringBuffer();
		// Produces text like "[login:http:connect] msg" from module name, type, operation and
		// message.
		buffer.append("[").append(module.name()).append(":").append(type).append(":").append(operation).append("] ")
				.append(msg);
		return buffer.toString();
	}

	public static void v(Module module, String type, String operation, String msg) {
		// The prefix is built only in debug mode, and the inner v checks the flag again.
		if (mIsDebugMode) {
			v(append(module, type, operation, msg));
		}
	}

	public static void d(Module module, String type, String operation, String msg) {
		if (mIsDebugMode) {
			d(append(module, type, operation, msg));
		}
	}

	public static void w(Module module, String type, String operation, String msg) {
		w(append(module, type, operation, msg));
	}

	public static void i(Module module, String type, String operation, String msg) {
		if (mIsDebugMode) {
			i(append(module, type, operation, msg));
		}
	}

	public static void e(Module module, String type, String operation, String msg) {
		e(append(module, type, operation, msg));
	}

	public static void e(Module module, String type, String operation, String msg, Throwable e) {
		e(append(module, type, operation, msg), e);
	}

	/**
	 * 把日志写入文件
	 */
	public static synchronized void writeLogtoFile(String msg, BufferedWriter bw) {
		// Writes one line without flushing, so bytes reach disk when the buffer fills or LogWriter
		// closes the writer; the method is synchronized on the JXLog class, so concurrent lines
		// cannot interleave.
		try {
			bw.write(msg);
			bw.newLine();
		} catch (IOException e) {
			printStackTrace(e);
		}
	}

	public static void printStackTrace(Throwable e) {
		// Silent when debug mode is off.
		if (mIsDebugMode) {
			Log.w(TAG, "", e);
		}
	}

	/**
	 * Returns the file to keep writing to: the given file when it is missing, under the limit or
	 * cannot be renamed; otherwise a new File with today's .log name after the full file became a
	 * timestamped .bak.
	 */
	public static File backupLogFile(File Logfile, String filename) {
		File retFile = null;
		try {
			retFile = Logfile;
			if (!Logfile.exists()) {
				return retFile;
			}

			// Ten megabytes becomes 10 * 1024 * 1024 = 10485760 bytes, which fits in an int.
			int maxFileSize = logFileBackupSize * 1024 * 1024;

			if (Logfile.length() >= maxFileSize) {
				// rename the log file
				Date date = new Date();
				File file = new File(logFilepath, filename + "_" + bakLogSdf.format(date) + ".bak");
				
				if(Logfile.renameTo(file)){
					// Normally the same name the renamed file had, so it refers to a file that no
					// longer exists and the next write starts it empty.
					retFile = new File(logFilepath, filename + "_" + logfile.format(date) + ".log");
					// Passes the name up to the date, "jiaxin_log_" plus yyyy-MM-dd, which begins
					// every backup made that day.
					deleteBackupFile(logFilepath, filename + "_" + logfile.format(date));//delete the old backup files
				}	
			}
		} catch (Exception ex) {
			Log.i(TAG, "backupLogFile method exception");
		}
		return retFile;
	}
	
	/**
	 * Keeps the newest logFileBackupNumber .bak files whose names start with filenameDateStr and
	 * deletes the rest.
	 */
	public static void deleteBackupFile(String logFilepath,String filenameDateStr){
		File logfileDir = new File(logFilepath);
		if(logfileDir.isDirectory() ){
			File[] files = logfileDir.listFiles();
			List<Integer> logList = new ArrayList<Integer>();
			for(int i = 0; i < files.length; i++){
				File file = files[i];
				if(file.isFile() && file.getName().startsWith(filenameDateStr) && file.getName().endsWith(".bak") ){
					int index = file.getName().indexOf(filenameDateStr);
					// Skips the prefix and the hyphen after it, so "<prefix>-093015.bak" yields
					// "093015.bak" and then the number 93015.
					String begin = file.getName().substring(index+filenameDateStr.length()+1);
					int num = Integer.parseInt(begin.substring(0, begin.indexOf(".bak")));//get the time suffix from bak file
					logList.add(num);
				}
			}
			
			if(logList.size() > logFileBackupNumber){
				// Within one day, ascending numbers are chronological, so the first entries are
				// oldest: keeping 1 of 81500 and 93015 deletes only the 081500 file.
				Collections.sort(logList);//从小到大排序
				for(int j = 0; j < logList.size() - logFileBackupNumber; j++){
					int num = logList.get(j);
					// the suffix is HHmmss, so restore the leading zeros lost by parsing
					deleteDir(new File(logFilepath + "/" + filenameDateStr + "-"+String.format("%06d", num)+".bak" ));//delete oldest file
				}
			}
		}
	}

	/**
	 * Works on whatever logFilepath holds at the time of the call.
	 */
	public static void deleteExpiredLog(){
		deleteLogFile(logFilepath);
	}
	
	private static void deleteLogFile(String logFilepath){
		try {
			File logfileDir = new File(logFilepath);
			if(logfileDir.isDirectory() ){
				Calendar c = Calendar.getInstance();
				// The cutoff keeps the current time of day, and a .log date parses to midnight, so
				// a file from exactly three days ago already lies before it.
				c.add(Calendar.DATE, -1 * logFileSaveDays);
				Date beforeDate = c.getTime();
				File[] files = logfileDir.listFiles();
				for(int i = 0; i < files.length; i++){
					File file = files[i];
					if(!file.isDirectory() ){
						String filename = file.getName();
						// Only names starting with the log file name are examined; other files in
						// the directory are left alone.
						if(filename.startsWith(logFilename)){
							Date date = null;
							if(filename.endsWith(".log")){
								int index = filename.indexOf(logFilename);
								String begin = filename.substring(index+logFilename.length() + 1);
								String logDate = begin.substring(0, begin.indexOf(".log"));
								date = logfile.parse(logDate);
							}else if(filename.endsWith(".bak")){
								int index = filename.indexOf(logFilename);
								String begin = filename.substring(index+logFilename.length() + 1);
								String logDate = begin.substring(0, begin.indexOf(".bak"));
								date = bakLogSdf.parse(logDate);
							}
							
							// A name ending in neither suffix keeps a null date and is never
							// deleted.
							if(date != null && date.before(beforeDate)){
								deleteDir(file);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.i(TAG, "deleteLogFile method exception");
		}	
	}
	
	/**
	 * Deletes a file, or a directory's contents depth-first and then the directory, returning
	 * false at the first child that fails.
	 */
	private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

}
