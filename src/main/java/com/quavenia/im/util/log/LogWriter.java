/*
 * Background thread that drains the shared record queue and appends each record to the current
 * day's file under JXLog.logFilepath. JXLog offers records through enqueue; run blocks on take,
 * prefixes a timestamp and priority, and starts a new file when the date changes. It lets JXLog
 * rotate oversized files, and writes through a buffered writer that it closes whenever the queue
 * runs dry.
 */
package com.quavenia.im.util.log;

import android.util.Log;

import com.quavenia.im.chat.manager.JXConfigManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public final class LogWriter extends Thread {

	private boolean running = true;

	/**
	 * Static, so all JXLog callers and any LogWriter instance share one queue capped at 2000
	 * records.
	 */
	private static LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<LogRecord>(2000);

	/**
	 * Kept across records so run can tell when the date in the file name no longer matches today.
	 */
	private static File currentFile = null;
	private FileWriter fileWriter = null;
	private BufferedWriter bufferedWriter = null;

	public synchronized static boolean enqueue(LogRecord bean) {
		// Never blocks: offer returns false at once when the queue is full, and that record is
		// lost.
		boolean result = false;
		try {
			result = queue.offer(bean);
		} catch (Exception ex) {
			Log.e("jiaxin_log", ex.getMessage(), ex);
		}
		return result;
	}

	private synchronized LogRecord dequeue() throws InterruptedException {
		return queue.take();
	}

	private synchronized boolean isQueueEmpty() {
		return queue.isEmpty();
	}

	@Override
	public void run() {
		while (running) {

			try {
				// Closing when nothing is waiting flushes buffered lines to disk before take
				// blocks, and the next record reopens the writer on the current file.
				if (isQueueEmpty()) {
					if (bufferedWriter != null) {
						bufferedWriter.close();
						bufferedWriter = null;
					}
					if (fileWriter != null) {
						fileWriter.close();
						fileWriter = null;
					}

				}
				try {
					LogRecord bean = dequeue();
					if (bean != null) {
						
                        File dirFile = new File(JXLog.logFilepath);  
					    if (!dirFile.exists()) {  
					        dirFile.mkdirs();  
					    }  
					    

						long time = System.currentTimeMillis();
						Date date = new Date(time);
						String filenameDateStr = JXLog.logfile.format(date);
						String str = JXLog.myLogSdf.format(date) + " " + bean.getTag() + " " + bean.getMessage();
						// The first record or a new day selects a new file and adds a version
						// header; the leading line break keeps the header off the end of existing
						// content.
						if (currentFile == null || currentFile.getAbsolutePath().indexOf(filenameDateStr) < 0) {
							currentFile = new File(JXLog.logFilepath, bean.getFileName() + "_" + filenameDateStr + ".log");
							String version = JXConfigManager.getInstance().getVersion();
							if(currentFile.length() > 0){
								str = "\r\nim_sdk"+version+"\r\n" + str;
							}else{
								str = "im_sdk" + version + "\r\n" + str;
							}
						}

						// Checked on every record, so a file that reaches the size limit is
						// rotated before this line is written.
						currentFile = JXLog.backupLogFile(currentFile, bean.getFileName());

						if (fileWriter == null) {
							fileWriter = new FileWriter(currentFile, true);
						}
						if (bufferedWriter == null){
							bufferedWriter = new BufferedWriter(fileWriter);
						}
						if(bufferedWriter != null){
							JXLog.writeLogtoFile(str, bufferedWriter);//an IOException is logged inside writeLogtoFile
						}
					}

				} catch (Exception ex) {
					Log.e("jiaxin_log", "write log exception:" + ex.getMessage(), ex);

				}

			} catch (Exception ex) {
				Log.e("jiaxin_log", "write log exception:" + ex.getMessage(), ex);
			}
		}
	}
}
