/*
 * Records microphone audio to an AMR-NB file with a random UUID name in the voice directory from
 * MediaDirs, while a background thread posts amplitude and elapsed-time messages to a handler.
 * Call startRecord, then either stopRecord to keep the file and get its duration in milliseconds,
 * or abandonRecord to discard it. The isRecording flag, shared with the polling thread, ends that
 * thread's loop.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class VoiceRecorder {
	/**
	 * Non-null only from startRecord until stopRecord or abandonRecord releases it.
	 */
	MediaRecorder recorder;
	private boolean isRecording = false;
	private long startTime = 0L;
	private File recordFile = null;
	private Handler handler;
	private String filename = null;
	private String filepath = null;
	private static final String SUFFIX = ".amr";

	/**
	 * Message code for handler messages; interval is the pause in milliseconds between samples,
	 * 300 by default.
	 */
	private int what;
	private int interval = 300;
	
	public VoiceRecorder(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}
	
	public VoiceRecorder(Handler handler, int what, int interval) {
		this.handler = handler;
		this.what = what;
		this.interval = interval;
	}

	public String startRecord(Context context) {
		// A recorder left over from an earlier session is released without stop, and its file
		// stays on disk.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}

		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			// filename must be set first because getFilepath reads the field.
			filename = getFilename();
			filepath = getFilepath(context);
			recordFile = new File(filepath);
			recorder.setOutputFile(recordFile.getAbsolutePath());

			recorder.prepare();
			isRecording = true;
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			abandonRecord();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			abandonRecord();
			return null;
		}
		
		// Durations and the arg2 elapsed times are measured from here, after start has succeeded.
		startTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (isRecording) {
						// arg1 is the peak amplitude since the previous sample and arg2 the
						// milliseconds elapsed, e.g. about 900 on the fourth message at the
						// default 300 ms interval.
						Message msg = new Message();
						msg.what = what;
						msg.arg1 = recorder.getMaxAmplitude();
						msg.arg2 = (int) (System.currentTimeMillis() - startTime);
						handler.sendMessage(msg);
						SystemClock.sleep(interval);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		if (recordFile == null) {
			Log.d("recorder", "record file is null");
			return null;
		}
		Log.d("recorder", "path=" + recordFile.getAbsolutePath());
		return recordFile.getAbsolutePath();
	}

	/**
	 * Returns the wall-clock milliseconds since start when the file has data; an empty file is
	 * deleted and 0 returned, and if stop throws, the recorder is released, the file is kept and 0
	 * is returned.
	 */
	public int stopRecord() {
		int duration = 0;
		if (recorder != null) {
			try {
				// The flag is cleared before stop so the polling loop exits.
				isRecording = false;
				recorder.stop();
				recorder.release();
				recorder = null;

				if (recordFile != null && recordFile.exists()
						&& recordFile.length() > 0) {
					duration = (int) (System.currentTimeMillis() - startTime);
				} else if (recordFile != null && recordFile.exists()
						&& !recordFile.isDirectory() && recordFile.length() == 0) {
					recordFile.delete();
				}
			} catch (Exception e) {
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				Log.d("recorder", "record stop exception");
			}
		}
		Log.d("recorder", "record stop duration=" + duration);
		return duration;
	}

	/**
	 * Stops, releases and deletes the partial file; does nothing when no recorder is active.
	 */
	public void abandonRecord() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Released and deleted even when stop fails, for example right after start.
				recorder.release();
				recorder = null;
				if (recordFile != null && recordFile.exists()
						&& !recordFile.isDirectory()) {
					recordFile.delete();
				}
			}
			isRecording = false;
		}
	}

	private String getFilename() {
		return UUID.randomUUID().toString() + SUFFIX;
	}

	/**
	 * Falls back to the app root directory when MediaDirs.init has not run; concatenation uses the
	 * File's path text.
	 */
	private String getFilepath(Context context) {
		File storeDir = MediaDirs.getInstance().getVoiceDir();
		if (storeDir == null) {
			storeDir = MediaDirs.getInstance().getRootDir(context);
		}
		return storeDir + "/" + filename;
	}
}
