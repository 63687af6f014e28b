/*
 * Singleton entry point that validates the appkey and performs one-time SDK startup in the main
 * process. initialize stores the Application context, prepares logging and settings, starts the
 * log writer thread and JXCoreService, sets Smack's reply timeout, starts asynchronous config
 * loading, records the appkey and package name, then launches a thread named DMS that prepares the
 * database and may auto-login. The inited flag, set as the last step of initialize, makes every
 * later init call return early. getServerConfig copies a DMS response into JXConfigManager, taking
 * the first IM, REST and leave-message host of each list as the current one.
 */
package com.quavenia.im.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.ConfigMarker;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.config.UserSettings;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.util.ProcessUtil;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.LogWriter;
import org.jivesoftware.smack.SmackConfiguration;

/**
 * <b>The {@code JXApplication} class</b>
 * <p>
 * 	Entry point of the SDK.<br>
 *  This class use singleton pattern, and can be only initialized once.
 *  Use {@link #getInstance()} to get the instance of JXApplication.
 * </p>
 */
public class JXApplication {
	
	/**
	 * Milliseconds, passed to Smack as the default packet reply timeout during initialize.
	 */
	private static final int TIME_OUT = 20000;
	private static JXApplication instance;
	/**
	 * Static and null until initialize passes all its checks; setDebugMode relies on that null to
	 * ignore calls made before initialization.
	 */
	private static Context mContext;
	/**
	 * Becomes true only after the DMS thread has been started, so it can read true while that
	 * thread is still preparing the database or logging in.
	 */
	private boolean inited = false;
	private LogWriter logHandler;

	private final String className = "application";

	private static final String TAG = "JXApplication";
	private ConfigMarker extraConfiguration;
	

	/**
	 * instance method 
	 * @return {@code JXApplication} instance
	 */
	public static synchronized JXApplication getInstance(){
		// Lazy creation inside a synchronized method, so concurrent first calls still get a single
		// instance.
		if(null == instance){
			instance = new JXApplication();
			Log.w(TAG, "JXApplication getInstance:"+instance);
		}
		return instance;
	}
	
	private JXApplication(){
	}
	

	/**
	 * <p>Initializes the SDK with the given appkey, which must look like orgname#appname.<br>
	 * Initialization runs only once; later calls return without reinitializing.</p>
	 * @param context The context of Application.
	 * @param appkey your appkey.
	 */
	public void init(Context context, String appkey){
		
		if(appkey == null)
			throw new RuntimeException("appkey is null");
		if("".equals(appkey))
			throw new RuntimeException("appkey is empty");
		// Requires a '#' that is not the first character: "org#app" passes, while "#app" and
		// "orgapp" throw.
		if(!(appkey.contains("#") && !appkey.startsWith("#"))) 
			throw new RuntimeException("appkey is illegal, provide like orgname#appname");

		initialize(context, appkey);

	}

	/**
	 * Initializes the SDK for the mcs client, without an appkey.
	 * @param context
	 */
	public void initMcsSdk(Context context) {
		Log.d(className, "init mcs sdk");
		// With a null appkey the DMS thread skips auto-login unless AgentMode reports an agent
		// client.
		initialize(context, null);
	}

	/**
	 * Synchronized so two concurrent init calls cannot both pass the isInited check and start
	 * services and threads twice.
	 */
	private synchronized void initialize(final Context applicationContext, final String appKey){

		
		if(applicationContext == null){ //context can't be null, means inited failed
			Log.d(className, "init failed applicationContext is null");
			throw new RuntimeException("context must not be null");
		}
		
		// Requires the Application object itself; an Activity or other Context throws.
		if(!(applicationContext instanceof Application)){
			throw new RuntimeException("context must be an Application Context");
		}
		
		// Returns without setting inited, so every call made from a secondary process stops here
		// and nothing is started there.
		if(!ProcessUtil.isMainProcess(applicationContext)){ //check if it is in my process
			Log.d(className, "context is not my process");
			return;
		}
		
		if(isInited()) {//check if it is inited
			Log.d(className, "context has inited");
			return;
		}
		
		// Assigned only after all guards pass, so getContext returns null until a successful
		// main-process init.
		mContext = applicationContext;

		//初始化日志
		JXLog.setLogFilePath(applicationContext);
		//初始化修改用户信息
		AppSettings.setContext(applicationContext);
		// Settings receive the context before anything reads AppSettings, including the auto-login
		// check on the DMS thread.
		UserSettings.setContext(applicationContext);

		//开启日志
		logHandler=new LogWriter();
		logHandler.setName("LogHandler");
		// The log writer runs on its own named thread for the life of the process; nothing here
		// stops it.
		logHandler.start();
		
		// 开启核心服务
		startCoreService(applicationContext);

		// Set before any connection work starts, so later Smack requests use this timeout.
		SmackConfiguration.setDefaultPacketReplyTimeout(TIME_OUT);// 超时时间
		// init config
		JXChatManager.getInstance().initConfigAsync(applicationContext);


		String packageName = applicationContext.getPackageName();//包名
		
		//appkey
		JXConfigManager.getInstance().setAppKey(appKey);

		// 缓存包名
		JXConfigManager.getInstance().setPackageName(packageName);

		// Runs after setAppKey and setPackageName, so whatever loadAppKey does sees the values
		// stored just above.
		JXConfigManager.getInstance().loadAppKey(mContext);
		// Database preparation and auto-login run off the calling thread; initialize returns
		// without waiting for them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				preInitDataBase();
				// An empty appkey together with a non-agent mode is treated as a client that never
				// auto-logs in here.
				if(StringUtil.isNullOrEmpty(appKey) &&!AgentMode.isAgent()){
					JXLog.d(JXLog.Module.login, className, "init", "appkey is null , maybe is agent client, skip fetch dms.");
				} else {
					JXSession session = JXEntityFactory.getInstance().getSession();
					boolean autoLogin = AppSettings.getInstance().isLoginAuto();
					JXLog.d(JXLog.Module.login, className, "initialize", "autoLogin = "+ autoLogin);
					if(autoLogin){
						JXLog.d(JXLog.Module.login, className, "initialize", "session is logged = "+ session.isReady());
						// Auto-login needs both the saved auto-login setting and a ready session;
						// otherwise the thread ends with nothing more to do.
						if(session.isReady()){
							String username = session.getCurrentUsername();
							// Falls back to the last saved username when the session holds none.
							if(TextUtils.isEmpty(username)) {
								username = AppSettings.getInstance().getLastLoginUsername();
							}
							String pw = session.getCurrentPassword();
							if(TextUtils.isEmpty(pw)){
								String encodePassword = AppSettings.getInstance().getLastLoginPassword();
								// The stored password is Base64-decoded and turned into a String
								// with the platform default charset.
								pw = new String(Base64.decode(encodePassword, Base64.DEFAULT));
							}
							JXLog.d(JXLog.Module.login, className, "initialize", "dms thread execute auto login");
							// Passes no callback, so the result of this automatic login is not
							// reported back here.
							session.loginWithCredentials(username, pw, null);
						}
					}
				}
			}
		}, "DMS").start();

		// Marks init done even if startCoreService failed, because that method only logs its
		// exception.
		inited = true;

	}

	public Context getContext(){
		return mContext;
	}
	
	/**
	 * Opens the user's database ahead of login under the same auto-login and ready-session
	 * conditions the DMS thread checks; any exception is logged and swallowed so that thread still
	 * reaches its login step.
	 */
	public void preInitDataBase(){
		try{
			JXLog.d(JXLog.Module.config, className, "preInitDataBase", "pre init database");

            JXSession session = JXEntityFactory.getInstance().getSession();
            boolean autoLogin = AppSettings.getInstance().isLoginAuto();
            if(autoLogin && session.isReady()) {//自动登录且已登录
				String username = session.getCurrentUsername();
				if(TextUtils.isEmpty(username)) {
					username = AppSettings.getInstance().getLastLoginUsername();
				}
                // Uses the same fallback from the session username to the last saved one as the
                // auto-login path, so the database opened here belongs to the user about to log
                // in.
                session.initDatabase(username);
            }
		}catch (Exception e){
			JXLog.e(JXLog.Module.config, className, "preInitDataBase", "pre init database exception");
		}
	}
	
	/**
	 * get server config
	 */
	public boolean getServerConfig(){
		// Stays null if getDms throws, making the method return false; an exception thrown after
		// assignment still returns true.
		Server.DmsInfo dmsInfo = null;
		try {
			JXLog.d(JXLog.Module.login, className, "getServerConfig", "dms thread execute start");
			// 初始化服务器配置
			dmsInfo = Server.getInstance().getDms();
			if(dmsInfo != null) {
				// Version and validity are stored before any host list, so they are saved even
				// when every list is missing or empty.
				JXConfigManager.getInstance().setDmsVersion(dmsInfo.version);

				JXConfigManager.getInstance().setDmsValidity(dmsInfo.validity);

				// IM服务器相关
				if(dmsInfo.im != null && !dmsInfo.im.isEmpty()){
					//save im host list
					JXConfigManager.getInstance().setChatHosts(dmsInfo.im);
					//save first as main host
					Server.Host chatHost = dmsInfo.im.get(0);
					// The first IM host's domain becomes the static domain and the current host;
					// the full list is kept in JXConfigManager as well.
					JXConfigManager.setDomain(chatHost.domain);
					JXConfigManager.getInstance().setCurrentHost(chatHost);
				}


				// REST服务器相关
				if(dmsInfo.rest != null && !dmsInfo.rest.isEmpty()){
					//save rest host list
					JXConfigManager.getInstance().setRestHosts(dmsInfo.rest);
					//save first as current restHost
					Server.Host restHost = dmsInfo.rest.get(0);
					// Only the first REST host becomes current; for example, with rest = [a, b], a
					// is current and b is only kept in the list.
					JXConfigManager.getInstance().setRestHost(restHost);
				}
				// MCS服务器相关
				if(dmsInfo.ice != null && !dmsInfo.ice.isEmpty()){

					//save ice host list
					JXConfigManager.getInstance().setIceHosts(dmsInfo.ice);

				}
				// 留言服务器相关
				if(dmsInfo.leaveMsg != null && !dmsInfo.leaveMsg.isEmpty()){
					//save leave message host list
					JXConfigManager.getInstance().setLeaveMsgHosts(dmsInfo.leaveMsg);
					//save first as main host
					Server.Host leaveMsgHost = dmsInfo.leaveMsg.get(0);

					JXConfigManager.getInstance().setLeaveMsgHost(leaveMsgHost);
				}
				//oss serive url
				if(dmsInfo.oss != null ) {
					// The OSS config is stored whenever present; unlike the other entries it is
					// not a host list.
					JXConfigManager.getInstance().setOssConfig(dmsInfo.oss);
				}
			}else{
				JXLog.e(JXLog.Module.login, className, "init", "dms thread get config is empty");
			}
			JXLog.d(JXLog.Module.login, className, "getServerConfig", "dms thread execute finish");
		}catch (Exception e) {
			JXLog.e(JXLog.Module.login, className, "getServerConfig", "get server config excetption", e);
		} 
		// True means a DMS response object was obtained, even if every host list in it was empty.
		return dmsInfo != null;
	}
	
	/**
	 * Set debug mode to open or close log mode.
	 * @param isDebug If is true, set the debug mode open, otherwise close it.
	 *
	 */
	public void setDebugMode(boolean isDebug){
		// Ignores the call before a successful init, so neither the log mode nor the saved setting
		// changes.
		if(mContext == null){
			return;
		}
		JXLog.setDebugMode(isDebug);
		AppSettings.getInstance().setDebugMode(isDebug);
	}
	
	/**
	 * Check if the whole SDK has initialized successfully.
	 * @return True for successfully initialized, false for not.
	 *
	 */
	private boolean isInited(){
		// Logs on every call; used only as initialize's guard, while isSDKInitialized reads the
		// flag without logging.
		Log.d(className, "isInited this="+this+",inited="+inited);
		return inited;
	}
	
	public boolean isSDKInitialized(){
		return inited;
	}

	private void startCoreService(Context applicationContext){
		try {
			Intent i = new Intent(applicationContext, JXCoreService.class);
			// Starts JXCoreService, whose onStartCommand sets up network monitoring; an exception
			// is logged and initialization continues.
			applicationContext.startService(i);
		} catch (Exception e) {
			Log.e(className, "start core service exception message = "+e.getMessage(), e);
		}
	}

	public ConfigMarker getExtraConfiguration() {
		return extraConfiguration;
	}

	public void setExtraConfiguration(ConfigMarker extraConfiguration) {
		this.extraConfiguration = extraConfiguration;
	}
}
