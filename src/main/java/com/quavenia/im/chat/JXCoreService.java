/*
 * Background service that owns the SDK's network monitoring and burn-message threads.
 * onStartCommand calls start, which registers a shutdown receiver that disconnects the chat
 * manager, starts a background HandlerThread whose Handler is registered with the shared
 * NetworkService, and gives BurnMessageHandler its own looper. onDestroy calls stop, which undoes
 * these steps. The static started flag turns repeated start and stop calls into no-ops.
 */
package com.quavenia.im.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.quavenia.im.chat.common.network.NetworkService;
import com.quavenia.im.chat.manager.BurnMessageHandler;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.util.log.JXLog;

public class JXCoreService extends Service {

	private final static int NETWORK = 1;
	private final String className = "core";
	
	public static final String INTENTS = "com.quavenia.im.chat.JXCoreService";
	/**
	 * Static, so every service instance and any caller of getNetworkService share one
	 * NetworkService.
	 */
	private static NetworkService networkService = new NetworkService();
	/**
	 * Static, so the flag outlives a single service instance; every later onStartCommand returns
	 * early from start while it is true.
	 */
	private static boolean started = false;
	private Handler networkHandler;
	private HandlerThread networkHandlerThread,burnThread = null;

	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Only the shutdown action triggers an asynchronous disconnect; any other action
			// delivered here is ignored.
			if(Intent.ACTION_SHUTDOWN.equals(action)){
				JXLog.d(JXLog.Module.login, className,"onreceive","device shutdown~");
				JXChatManager.getInstance().disconnectAsync();
			}
        }
    };

	private void registerShutdownReceiver(){
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		// Registered on the application context, so unregisterShutdownReceiver must use the same
		// context to remove it.
		getApplication().getApplicationContext().registerReceiver(shutdownReceiver, intentFilter);
	}

	private void unregisterShutdownReceiver(){
		getApplication().getApplicationContext().unregisterReceiver(shutdownReceiver);

	}

	private boolean start(){
		if (started)
		{
			return true;
		}

		registerShutdownReceiver();

		//网络监听线程
		networkHandlerThread = new HandlerThread("networkHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		networkHandlerThread.start();
		
		//网络监听开始
		getNetworkService().start(getApplicationContext());
		
		// Built on the background thread's looper, so handleNetwork runs off the main thread.
		networkHandler = new Handler(networkHandlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return handleNetwork(msg);
			}
		});
		// Registered only after the Handler exists; stop removes it before stopping the service,
		// so no message arrives after its thread quits.
		getNetworkService().addListener(networkHandler);


		initBurnHandler();

		//标记开启完成
		started = true;

		return true;
	}

	private void initBurnHandler() {
		burnThread =  new HandlerThread("brunThread", Process.THREAD_PRIORITY_BACKGROUND);
		burnThread.start();

		// BurnMessageHandler processes its work on this dedicated looper; releaseBurnHandler quits
		// the thread and then releases the handler.
		BurnMessageHandler.init(burnThread.getLooper());
	}

	private void releaseBurnHandler() {
		if (null != burnThread) {
			burnThread.quit();
			burnThread = null;
		}

		BurnMessageHandler.release();
	}

	public boolean handleNetwork(Message msg){
		// Only what == NETWORK (1) triggers dispatchNetworkChange; any other message is ignored
		// yet still reported handled by the return true.
		switch(msg.what)
		{
			case NETWORK: {
				//网络改变监听
				getNetworkService().dispatchNetworkChange();
				break;
			}
		}
		return true;
	}
	
	private boolean stop(){
		
		if (!started)
		{
			return true;
		}
		unregisterShutdownReceiver();

		getNetworkService().removeListener(networkHandler);
		getNetworkService().stop(getApplicationContext());
		if (networkHandlerThread != null){
			networkHandlerThread.quit();
			networkHandlerThread = null;
		}

		releaseBurnHandler();
		
		//标记关闭完成
		started = false;
		return true;
	}
	
	/**
	 * 获取运行状态
	 */
	private static boolean isStarted()
	{
		return started;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		start();
		// start's result is ignored; the service returns the default restart mode from the
		// superclass.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
	
	public static NetworkService getNetworkService() {
		// Recreates the service object if the static field is ever null, so callers always get a
		// non-null instance.
		if (networkService == null)
			networkService = new NetworkService();
		return networkService;
	}


}
