/*
 * Holds the process-wide SDK configuration behind a lazily created singleton. It parses the app
 * key into org id, app name and optional channel, and keeps the server host settings. It builds
 * every REST URL from the configured rest host, so setRestHost must run before any network method
 * here, or the URL is null. Satisfaction settings and quick questions are fetched per suborgId and
 * cached until reset. The developer config, visitor info and push registration are loaded or sent
 * with blocking HTTP calls through RequestUtil. Failures are logged and become null, false or
 * defaults; only putSatisfication rethrows.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.config.Server.Host;
import com.quavenia.im.chat.common.config.Server.OssConfig;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.entity.JXSatisfication.Option;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.RequestUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置类管理
 *
 */
public class JXConfigManager {
	
    //服务器域名
    public static String domain = "jiaxincloud.com";
    //聊天服务器域名
    public static String groupChatDomain = "groupchat." + domain;
    //聊天室服务器域名
    public static String chatRoomDomain = "chatroom." + domain;
    //请求下一个坐席的组服务器域名
    public static String workgroupDomain = "wkgroup." + domain;
    
    /**
     * Created on the first getInstance call. All the state below lives on this one object, so
     * every caller sees the same key, hosts and caches.
     */
    private static JXConfigManager instance;
    private final String logTag = "configmng";
    
    private String dmsVersion;
    
    private long dmsValidity;
    
    /**
     * Holds the two-part "org#app" form after setAppKey strips any third segment. prefixAppKey,
     * getUrlOfAppKey and the push calls all read it.
     */
    private String appKey;
    
    private String packageName;
    
    private String orgId;
    
    private String appName;
    
    /**
     * Third app-key segment or a value passed to setChannel. Null or empty is sent as -1 by the
     * push methods.
     */
    private String channel = null;
    
    private List<Host> chatHosts;
    
    private List<Host> restHosts;
    
    private List<Host> iceHosts;
    
    private List<Host> leaveMsgHosts;
    
    private OssConfig ossConfig;
    
    private Host currentHost;
    
    /**
     * Base of every URL built by getRequestUrl. While it is null, getRequestUrl returns null.
     */
    private Host restHost;
    
    /**
     * When unset, getLeaveMsgHost fills this with a built-in default on first use.
     */
    private Host leaveMsgHost;
    
    /**
     * Latest result of fetchSatisfication, whichever suborgId it was for. The per-suborg copies
     * live in satisficationCache.
     */
    private JXSatisfication satisfication;

    private JXMessage lastMessage;

    private ChatConfig developerConfig;
    
    private List<String> lastQuickQuestions;
    
    private JXCustomerConfig customerConfig;
    
    private Locale locale;
    
    //是否处于会话中
    private boolean inSession = false;
    
    private boolean enabled = true;
    
    /**
     * Keyed by suborgId. Entries with an empty id are ignored on insert, and reset leaves this map
     * as it is.
     */
    private ConcurrentMap<String, JXTraderConfig> traderConfigs = new ConcurrentHashMap<String, JXTraderConfig>();
    
    /**
     * Keyed by suborgId. A successfully fetched empty list is cached too, so that suborg is not
     * asked again until reset.
     */
    private ConcurrentMap<String, List<String>> quickQuestionsCache = new ConcurrentHashMap<String, List<String>>();
    
    /**
     * Keyed by suborgId. Only replies with code 200 are stored, so failed fetches are retried on
     * the next call.
     */
    private ConcurrentMap<String, JXSatisfication> satisficationCache = new ConcurrentHashMap<String, JXSatisfication>();
    
    /**
     * Static guard against registering push twice. It becomes true only after a 200 reply to
     * registerPushService and false only after a 200 reply to unregisterPushService.
     */
    static boolean pushRegistered = false;
    
    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private JXConfigManager(){};
    
    /**
     * Synchronized so that two threads making the first call cannot each create their own instance
     * and split the state.
     */
    public synchronized static JXConfigManager getInstance() {
        if (instance == null)
            instance = new JXConfigManager();
        return instance;
    }   
    
    public static String getVersion() {
		return "2.5.0";
	}

    /**
     * 设置服务器域名并更新各子域名
     * 
     * @param domain
     */
    public static void setDomain(String domain) {
        // Assigning the domain field alone would leave the three derived names on the old value,
        // so this recomputes all of them; "example.org" gives "groupchat.example.org",
        // "chatroom.example.org" and "wkgroup.example.org".
        JXConfigManager.domain = domain;
        groupChatDomain = "groupchat." + domain;
        chatRoomDomain = "chatroom." + domain;
        workgroupDomain = "wkgroup." + domain;
    }

    //从 AndroidManifest.xml 的 meta-data 读取 appkey
    public final boolean loadAppKey(Context ctx) {
        // The app's own package name is the lookup key for its manifest meta-data.
        String className = ctx.getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = ctx.getPackageManager().getApplicationInfo(className, PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            JXLog.e(Module.config, logTag, "load",
                    "not found applicationInfo " + e.getMessage());
        }
        // Returns true on a failed lookup and on missing meta-data as well; those cases show up
        // only in the log.
        if (null == appInfo)
            return true;
        Bundle bundle = appInfo.metaData;
        if (bundle == null) {
            JXLog.e(Module.config, logTag, "load", "no metadata in application");
            return true;
        } else {
            String appKey = bundle.getString("JX_APPKEY");
            // The manifest key is applied only when no key is set yet, so a key given earlier to
            // setAppKey takes priority over the manifest value.
            if (TextUtils.isEmpty(this.appKey))
                setAppKey(appKey);
            return true;
        }
    }

    /**
     * 给id加appKey前缀
     * 
     * @param id
     * @return
     */
    public final String prefixAppKey(String id) {
        if (null == id)
            return null;
        // An id that already starts with the key is returned unchanged, so prefixing twice does
        // not double it; key "org1#app1" with id "u42" gives "org1#app1_u42".
        if (id.startsWith(appKey)) {
            return id;
        }
        return appKey + "_" + id;
    }
    
    
    public String getAppKey(){
        return appKey;
    }


    public final void setAppKey(String appKey) {
        // A rejected key is only logged: appKey, channel, orgId and appName all keep their
        // previous values.
        if (appKey == null) return;
        // Keys with no '#' or a leading '#' are turned away before splitting; for example "#app1"
        // fails here.
        if (!appKey.contains("#") || appKey.startsWith("#")) {
            JXLog.e(Module.config, logTag, "load", "appkey is illega! appKey=" + appKey);
            return;
        }
        String[] splitStr =appKey.split("#");
        if (null == splitStr) {
            JXLog.e(Module.config, logTag, "load", "appkey is illega! appKey=" + appKey);
        } else if (splitStr.length <= 1) {
            JXLog.e(Module.config, logTag, "load", "appkey is illega! appKey=" + appKey);
        } else {
            //数字、字母
            Pattern p = Pattern.compile("^[0-9a-zA-Z]+#[0-9a-zA-Z]+#?[0-9a-zA-Z]+$");
            Matcher m = p.matcher(appKey);
            // The pattern accepts two or three alphanumeric segments joined by '#'. Any other
            // character, such as '-' or a space, sends the key to the error branch below.
            if (m.find()) {
                String [] strArray = appKey.split("#");
                // With three segments, "org1#app1#web" becomes appKey "org1#app1" and channel
                // "web", so the stored key never carries the channel.
                if (strArray.length > 2) {
                    //第三段为channel
                    this.appKey = strArray[0]+"#"+strArray[1];
                    if (!TextUtils.isEmpty(strArray[2].trim())) {
                        channel = strArray[2];
                    }else {
                        channel = null;
                    }
                }else {
                    // With two segments, "org1#app1" is stored as given and any earlier channel is
                    // cleared to null.
                    this.appKey = appKey;
                    channel = null;
                }
                // orgId and appName always come from the first two segments, whichever branch ran:
                // "org1" and "app1" in the example above.
                this.orgId = strArray[0];
                this.appName = strArray[1];
            } else {
                JXLog.e(Module.config, logTag, "load", "appkey is illega! appKey=" + appKey);
            }
        }
    }
    
    public String getUrlOfAppKey() {
        // With no key set, a fixed path is returned instead of null.
        if (this.appKey == null) {
            return "jiaxin/mcs";
        }
        // Swaps every '#' for '/', so "org1#app1" becomes "org1/app1".
        return this.appKey.replace("#", "/");
    }

    public final String getAppName() {
        return appName;
    }

    public final void setOrgId(String orgId) {
        this.orgId = orgId;
    }
    
    public final String getOrgId() {
        return orgId;
    }
    
    public final void setChannel(String channel){
    	// Only a real change acts. Setting the same channel again leaves the conversation
    	// untouched.
    	if (!channel.equals(this.channel)) {
			this.channel = channel;
			// In customer mode during a live session, a switch of channel empties the
			// customer-service conversation's message list, so messages from the old channel do
			// not carry over.
			if (JXConfigManager.getInstance().isInSession() && !AgentMode.isAgent()) {//在会话中客服模式切换渠道不同时清空上次会话消息内容
                JXChatManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE).getMessageList().clear();
			}
		}
    }

    public final String getChannel() {
        return channel;
    }

    public final void setDmsVersion(String dmsVersion){
        this.dmsVersion = dmsVersion;
    }
    
    public final void setDmsValidity(long dmsValidity){
        this.dmsValidity = dmsValidity;
    }

    public final Host getCurrentHost() {
        return currentHost;
    }

    public final void setCurrentHost(Host currentHost) {
        this.currentHost = currentHost;
    }

    public final void setRestHost(Host host) {
        this.restHost = host;
    }
    
    private Host getLeaveMsgHost() {
		// The default is built once and then reused. A later setLeaveMsgHost(null) makes the next
		// call build a fresh default.
		if (leaveMsgHost!=null) {
			return leaveMsgHost;
		}else {
			//未配置时使用默认的leaveMsgHost
			JXLog.d("[getCurrentLeaveMsgHost]current leave msg host is null , user default host");
			Host defaultLeaveMsgHost = new Host();
			leaveMsgHost = defaultLeaveMsgHost;
			defaultLeaveMsgHost.domain = "jiaxincloud.com";
			defaultLeaveMsgHost.ip = "web.jiaxincloud.com";
			// A port of 0 tells getLeaveMsgWebUrl to leave the port out of the URL.
			defaultLeaveMsgHost.port = 0;
			defaultLeaveMsgHost.protocol = "https";
			return leaveMsgHost;
			
		}
	}
    
    public final void setLeaveMsgHost(Host leaveMsgHost) {
		this.leaveMsgHost = leaveMsgHost;
	}

    public final void setChatHosts(List<Host> chatHosts) {
        this.chatHosts = chatHosts;
    }

    public final void setRestHosts(List<Host> restHosts) {
        this.restHosts = restHosts;
    }
    
    public final List<Host> getIceHosts() {
        return this.iceHosts;
    }

    public final void setIceHosts(List<Host> iceHosts) {
        this.iceHosts = iceHosts;
    }

    public final void setLeaveMsgHosts(List<Host> leaveMsgHosts) {
        this.leaveMsgHosts = leaveMsgHosts;
    }

    public final void setOssConfig(OssConfig ossConfig) {
        this.ossConfig = ossConfig;
    }
    
    
    public String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final JXSatisfication getSatisfication() {
        return satisfication;
    }


    public final ChatConfig getDeveloperConfig() {
        return developerConfig;
    }
    
    /**
     * 根据协议提获取完整请求地址
     * 
     * @param uri
     * @return
     */
    public String getRequestUrl(String uri) {
        // The field is read once into a local, so the whole URL comes from a single host object
        // even if setRestHost runs during the build.
        Host restHost = this.restHost;
        if (null == restHost) {
            JXLog.e(Module.config, logTag, "geturl", "current rest host is null");
            return null;
        }
        try {
            String host = restHost.ip;
            int port = restHost.port;
            String protocol = restHost.protocol;
            StringBuffer sb = new StringBuffer();
            // Only "https", in any letter case, gives https. Any other protocol, including null,
            // gives http.
            if (protocol != null && "https".equalsIgnoreCase(protocol))
                sb.append("https");
            else
                sb.append("http");
            sb.append("://").append(host).append(":");
            sb.append(port);
            sb.append(uri);
            return sb.toString();
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, "geturl", "uri=" + uri);
            JXLog.e(Module.config, logTag, "geturl", e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Synchronized, so concurrent fetches run one after another; a second caller for the same
     * suborgId then finds the entry the first one cached.
     */
    final synchronized JXSatisfication fetchSatisfication(String suborgId) {
        String tag = "sitisfication";
        //先读缓存
        if ( satisficationCache.get(suborgId) != null ) {
            JXLog.d(Module.config, logTag, tag, "satisfication has fetched from server");
            return satisficationCache.get(suborgId);
        }
        String uri = JXUri.getSatisfyUrl();
        String url = getRequestUrl(uri);
        // suborgId is appended to the query as it is, without URL encoding.
        url += "?suborgId="+suborgId;
        try {
            JXResponseEntity res = RequestUtil.requestWithRetry(url,null,"GET");
            String json = res.getContent();
            JSONObject jsonObj = new JSONObject(json);
            // The JSON code field, not the HTTP status, decides success. On any other code the
            // server message is logged, null is returned and nothing is cached.
            int code = jsonObj.getInt("code");
            if (200 == code) {
                JXSatisfication satisfication = new JXSatisfication();
                //满意度调查提示内容
                String title = jsonObj.getString("title");
                satisfication.setHint(title);
                String thanksMeg = jsonObj.getString("thanksMsg");
                satisfication.setThanksMsg(thanksMeg);
                //满意度调查类型
                int satisfyType = jsonObj.getInt("satisfyType");
                satisfication.setSatisficationType(satisfyType);
                //满意度结果选项
                List<Option> options = new ArrayList<Option>();
                JSONArray array = jsonObj.getJSONArray("satisfyList");
                // Each option is read as an optionId/optionText pair. A missing field makes getInt
                // or getString throw, and the whole fetch returns null.
                if (null != array) {
                    for (int i=0;i<array.length();i++){                    
                        Option option = new Option();
                        JSONObject optionObj = array.getJSONObject(i);
                        int value = optionObj.getInt("optionId");
                        option.setValue(value);
                        String text = optionObj.getString("optionText");
                        option.setText(text);
                        options.add(option);
                    }
                } 
                satisfication.setOptions(options);  
                //处理满意度提示
                JSONObject satifyInviteJson = null;
                if (jsonObj.has("satisfyInvite")) {
                	satifyInviteJson = jsonObj.getJSONObject("satisfyInvite");
				}
                // The hint is shown when the reply has no satisfyInvite block at all, or when its
                // appFlag is 1. Any other appFlag value hides it.
                if (satifyInviteJson == null || satifyInviteJson.getInt("appFlag") == 1) {
                    satisfication.setShowHint(true);
                }else {
                	satisfication.setShowHint(false);
                }
                
                //处理满意度感谢语
                JSONObject thanksJson = null;
                if (jsonObj.has("satisfyThanks")) {
                	thanksJson = jsonObj.getJSONObject("satisfyThanks");
				}
                // The thanks message follows the same rule: shown when satisfyThanks is absent or
                // its appFlag is 1.
                if (thanksJson == null || thanksJson.getInt("appFlag") == 1) {
                    satisfication.setShowThanksMeg(true);
                }else {
                	satisfication.setShowThanksMeg(false);
                }
                JXLog.d(Module.config, logTag, tag, "get satisfication success");
                // Stored both as the latest result and in the per-suborg cache that the top of
                // this method checks.
                this.satisfication = satisfication;
                satisficationCache.put(suborgId, satisfication);
                return satisfication;
            } else {
                String message = jsonObj.getString("message");
                JXLog.e(Module.config, logTag, tag, "get content failed " + code + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, tag, "uri="+uri);
            JXLog.e(Module.config, logTag, tag ,e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Runs the PUT on the shared async executor but blocks on future.get, so the caller still
     * waits for the request to finish. It gives true only when putSatisfication completed; a
     * thrown reply error, a rejected task or an interruption all give false.
     */
    final boolean submitSatisfication(final String satisfyId, final int optionId, final String suborgId){
    	String tag = "submitsitisfication";
    	Callable<Boolean> work = new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {
				putSatisfication(satisfyId,optionId,suborgId);
				return true;
			}
			
		};
        boolean result = false;
        try {            
            Future<Boolean> future = JXAsyncService.getInstance().getExecutor().submit(work);
            result = future.get();           
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, tag ,e.getMessage(), e);
        }
        return result;
    }
    
    final boolean putSatisfication(String satisfyId, int optionId, String suborgId) throws Exception{
        String tag = "submitsitisfication";
        // satisfyId goes into the path and the choice into the body, for example
        // {"satisfyOptionId":2,"suborgId":"s1"}.
        String uri = JXUri.getSatisfyUrlById(satisfyId);
        String url = getRequestUrl(uri);
        try {
            JSONObject outPutObj = new JSONObject();
            outPutObj.put("satisfyOptionId", optionId);
            outPutObj.put("suborgId", suborgId);
            JXResponseEntity res = RequestUtil.requestWithRetry(url,outPutObj.toString(),"PUT");
            String json = res.getContent();
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.getInt("code");
            // A reply code other than 200 is turned into an exception with message "code:message",
            // e.g. "500:busy", so callers see a failure instead of a false.
            if (200 != code) {
                String message = jsonObj.getString("message");
                JXLog.e(Module.config, logTag, tag, "get content failed " + code + ":" + message);
                throw new Exception(code+":"+message);
            }
            return true;
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, tag, "uri="+uri);
            JXLog.e(Module.config, logTag, tag ,e.getMessage(), e);
            // Rethrown after logging, so the future in submitSatisfication fails and that method
            // returns false.
            throw e;
        } 
    }
    
    /**
     * Never leaves developerConfig null: on success it holds the parsed values, and on any failure
     * it is a fresh default ChatConfig.
     */
    final ChatConfig loadDeveloperConfig() {
        String tag = "loadDeveloperConfig";
        String uri = JXUri.getDeveloperConfigUrl();
        String url = getRequestUrl(uri);
        try {
            String json = RequestUtil.requestWithRetry(url,null,"GET").getContent();
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.getInt("code");
            if (200 == code) {
                JSONObject config = jsonObj.getJSONObject("developerConfig");
                ChatConfig chatConfig = new ChatConfig();
                // Every key is optional. A key missing from the reply leaves the ChatConfig
                // default for that setting in place.
                if (config.has("timeOutNotifyFlag")) {
                    //是否开启超时提醒
                    int timeOutNotifyFlag = config.getInt("timeOutNotifyFlag");
                    chatConfig.setTimeOutNotifyFlag(timeOutNotifyFlag);
                }
                if (config.has("timeOutInterval")) {
                    //提醒时间
                    int timeOutInterval = config.getInt("timeOutInterval");
                    chatConfig.setTimeOutInterval(timeOutInterval);
                }
                
                if (config.has("maxRoomNum")) {
                    chatConfig.setMaxRoomNum(config.getInt("maxRoomNum"));
                }
                
                if (config.has("maxRoomUsersNum")) {
                    chatConfig.setMaxRoomUsersNum(config.getInt("maxRoomUsersNum"));
                }
                if (config.has("agentAccessType")) {
                	 chatConfig.setAgentAccessType(config.getInt("agentAccessType"));
                }
                
                if (config.has("satisfyNotifyFlag")) {
                	 chatConfig.setSatisfyNotifyFlag(config.getInt("satisfyNotifyFlag"));
                }
                if (config.has("robotFlag")) {
                	 chatConfig.setRobotFlag(config.getInt("robotFlag"));
                }
                if (config.has("agentHeadImg")) {
                	 chatConfig.setAgentHeadImg(config.getString("agentHeadImg"));
                }
                if (config.has("offlineReceptionFlag")) {
               	 	chatConfig.setOfflineReceptionFlag(config.getInt("offlineReceptionFlag"));
                }
                if (config.has("rbtAutoTransferNum")) {
               	 	chatConfig.setRbtAutoTransferNum(config.getInt("rbtAutoTransferNum"));
                }
                if (config.has("recallMsg")) {
               	 	chatConfig.setRecallMsg(config.getString("recallMsg"));
                }
                
                if (config.has("visitorSatisfyFlag")) {
                  	chatConfig.setVisitorSatisfyFlag(config.getInt("visitorSatisfyFlag"));
                }
				if (config.has("endSessionSatisfyFlag")) {
				   	chatConfig.setEndSessionSatisfyFlag(config.getInt("endSessionSatisfyFlag"));
				}
				
				if (config.has("prepareFlag")) {
				   	chatConfig.setPrepareFlag(config.getInt("prepareFlag"));
				}
				
				if (config.has("agentSendLimit")) {
					chatConfig.setAgentSendLimit(config.getInt("agentSendLimit"));
				}
				if (config.has("visitorSendLimit")) {
					chatConfig.setVisitorSendLimit(config.getInt("visitorSendLimit"));
				}
				//进行中会话的关闭类型
				if (config.has("sessionForceCloseFlag")) {
					chatConfig.setSessionForceCloseFlag(config.getInt("sessionForceCloseFlag"));
				}
				//进线已关闭是否可编辑
				if (config.has("orderEditClosed")) {
					chatConfig.setOrderEditClosed(config.getInt("orderEditClosed"));
				}
				//是否可上传附件
				if (config.has("orderUploadFile")) {
					chatConfig.setOrderUploadFile(config.getInt("orderUploadFile"));
				}
				//上传附件大小
				if (config.has("orderAttachSize")) {
					chatConfig.setOrderAttachSize(config.getInt("orderAttachSize"));
				}
				
				if (config.has("revokeMsg")) {
					// Only the value 1 turns message revoke on. Any other number, such as 0 or 2,
					// turns it off.
					chatConfig.setRevokeMsg(config.getInt("revokeMsg") == 1);
				}
				
				if (config.has("agentMaxChats")) {
					chatConfig.setAgentMaxChats(config.getInt("agentMaxChats"));
				}
				
				// Both send-limit blocks need all five string fields. One missing field makes
				// getString throw, which drops the whole parse and falls through to the default
				// config below.
				if (config.has("agentSendLimit2")) {
				    JSONObject sendLimit = config.getJSONObject("agentSendLimit2");
				    chatConfig.getAgentSendLimits().setCanEmotion(sendLimit.getString("canEmotion"));
				    chatConfig.getAgentSendLimits().setCanCut(sendLimit.getString("canCut"));
				    chatConfig.getAgentSendLimits().setCanFile(sendLimit.getString("canFile"));
				    chatConfig.getAgentSendLimits().setCanAudio(sendLimit.getString("canAudio"));
				    chatConfig.getAgentSendLimits().setCanVideo(sendLimit.getString("canVideo"));
                }
				if (config.has("visitorSendLimit2")) {
				    JSONObject sendLimit = config.getJSONObject("visitorSendLimit2");
				    chatConfig.getVisitorSendLimits().setCanEmotion(sendLimit.getString("canEmotion"));
				    chatConfig.getVisitorSendLimits().setCanCut(sendLimit.getString("canCut"));
				    chatConfig.getVisitorSendLimits().setCanFile(sendLimit.getString("canFile"));
				    chatConfig.getVisitorSendLimits().setCanAudio(sendLimit.getString("canAudio"));
				    chatConfig.getVisitorSendLimits().setCanVideo(sendLimit.getString("canVideo"));
                }
				if (config.has("ccOutsideMode")) {
					chatConfig.setCcOutsideMode(config.getInt("ccOutsideMode"));
				}
				
                JXLog.d(Module.config, logTag, tag, "get developer config success");
                // Stored before returning, so getDeveloperConfig gives the same object afterwards.
                this.developerConfig = chatConfig;
                return developerConfig;
            } else {
                String message = jsonObj.getString("message");
                JXLog.e(Module.config, logTag, tag, "get content failed " + code + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, tag, "uri="+uri);
            JXLog.e(Module.config, logTag, tag ,e.getMessage(), e);
        }
        // Reached on a non-200 code or any exception. It replaces whatever config was loaded
        // earlier with plain defaults.
        this.developerConfig = new ChatConfig();
        return developerConfig;
    }
    
    /**
     * 获取快捷提问列表，结果按坐席组id缓存。
     * @return 快捷提问列表
     */
    final List<String> fetchQuickQuestions(String suborgId){
        // Served from the cache once fetched, so later calls for the same suborgId make no
        // request.
        if ( quickQuestionsCache.get(suborgId) != null ) {
            return quickQuestionsCache.get(suborgId);
        }
        String tag = "getQuickQuestions";
        String uri = JXUri.getQuickQuestionUrl();
        String url = getRequestUrl(uri);
        // As with the satisfaction fetch, suborgId is appended to the query without encoding.
        url += "?suborgId="+suborgId;
        List<String> questionList = null;
        try {
            JXResponseEntity res = RequestUtil.requestWithRetry(url,null,"GET");
            String json = res.getContent();
            JXLog.d("get quick questions response\r\n"+res);
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.getInt("code");
            if (200 == code) {
            	questionList = new ArrayList<String>();
                JSONArray contents = jsonObj.getJSONArray("questionList");
                if (contents != null) {
                    for (int i=0;i<contents.length();i++) {
                        JSONObject question = contents.getJSONObject(i);
                        // Entries without a "question" field are skipped, so the returned list can
                        // be shorter than the server array.
                        if (question.has("question")) {
                            String content = question.getString("question");
                            questionList.add(content);
                        }                    
                    }
                }
                JXLog.d(Module.config, logTag, tag, "get quickly question success");
                // Held both as the latest list and under its suborgId in the cache checked at the
                // top.
                this.lastQuickQuestions = questionList;
                //加入缓存
                quickQuestionsCache.put(suborgId, questionList);
                return lastQuickQuestions;
            } else {
                String message = jsonObj.getString("message");
                JXLog.e(Module.config, logTag, tag, "get quickly question failed " + code +":"+message);
            }
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, tag, "uri="+uri);
            JXLog.e(Module.config, logTag, tag ,e.getMessage(), e);
        }
        // Null means the fetch failed. It differs from an empty list, which is a successful reply
        // with no questions.
        return null;
    }
    
    
    public final String getLeaveMsgWebUrl(String currentWorkgroup,String suborgId){

        StringBuilder sb=new StringBuilder();
        // getLeaveMsgHost runs before anything else is appended, so a default host is created here
        // if none was set.
        sb.append(getLeaveMsgHost().protocol).append("://").append(getLeaveMsgHost().ip);
        // A port of 0, as in the default host, drops the ":port" part.
        if (getLeaveMsgHost().port!=0) {
            sb.append(":").append(getLeaveMsgHost().port);
        }
        // orgId, appName and channel are read through getInstance, which is this same object. The
        // username comes from the current session.
        sb.append("/jiaxin-phone.html")
                .append("?id=").append(JXConfigManager.getInstance().orgId)
                .append("&appName=").append(JXConfigManager.getInstance().appName)
                .append("&appChannel=").append(JXConfigManager.getInstance().channel)
                .append("&username=").append(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername())
                .append("&currentWorkgroup=").append(currentWorkgroup)
                .append("&lang=");
        //设置语言
        String lang="zh-Hans";
        // A locale given to setLocale wins; otherwise the device default is used.
        Locale locale =  this.locale == null ? Locale.getDefault() : this.locale;
        // Language "en" maps to "en", and Chinese for HK or TW maps to "zh-Hant". Everything else,
        // including zh_CN and every other language such as "fr", maps to "zh-Hans".
        if (locale.getLanguage().equals("en")) {
            lang = "en";
        } else if (locale.getLanguage().equals("zh")) {
            if (!locale.getCountry().equals("CN")) {
                if (locale.getCountry().equals("HK")) {
                    lang = "zh-Hant";
                } else if (locale.getCountry().equals("TW")) {
                    lang = "zh-Hant";
                }
            }
        }
        sb.append(lang).append("&suborgId=").append(suborgId);
        JXLog.d(Module.mcs, logTag, "getLeaveMsgWebUrl" , "leave message url = " + sb.toString() );
        return sb.toString();
    }

    public final JXCustomerConfig getCustomerConfig(){
        return customerConfig;
    }

    public final void setCustomerConfig(JXCustomerConfig config) {
        if (config == null) {
            return;
        }
        String name = config.getName();
        // Names over 50 characters are cut to their first 50 on the caller's own object before it
        // is stored; a 60-character name keeps characters 0–49.
        if (name != null && name.length() > 50) {
            config.setName(name.substring(0, 50));
        }
        customerConfig = config;
    }

    /**
     * 获取坐席组对应的渠道配置
     * @param suborgId 坐席组id
     * @return 配置信息对象
     */
    public final JXTraderConfig getTraderConfig(String suborgId){
        if (suborgId == null) {
            return null;
        }
        // Returns null both for a null id and for a suborg with no stored config.
        return traderConfigs.get(suborgId);
    }

    public final void setTraderConfig(JXTraderConfig traderConfig){
        if (traderConfig == null) {
            return;
        }
        // A config with an empty suborgId is dropped, because it could never be found again by
        // getTraderConfig. A config with the same id replaces the old one.
        if (TextUtils.isEmpty(traderConfig.getSuborgId())) {
            return;
        }
        traderConfigs.put(traderConfig.getSuborgId(), traderConfig);
    }

    public final void setVisitorInfo() {
        String tag = "setVisitorInfo";
        // Read once into a local so the checks and the fields below all use the same config
        // object.
        JXCustomerConfig config = customerConfig;
        String url = null;
        String json = null;
        JSONObject jsonObj = new JSONObject();
        try {
            String path = JXUri.getVisitorInfoUrl();
            url = getInstance().getRequestUrl(path);
            // Without a config or a cid, the body stays an empty JSON object "{}" and is still
            // posted.
            if(null != config && !TextUtils.isEmpty(config.getCid()))
            {

                jsonObj.put("cid", config.getCid());

                JSONObject crm = new JSONObject();
                crm.put("name", config.getName());
                crm.put("sex", config.getSex());
                crm.put("address", config.getAddress());
                crm.put("city", config.getCity());
                crm.put("company", config.getCompany());
                crm.put("country", config.getCountry());
                crm.put("email", config.getEmail());
                crm.put("mobile", config.getMobile());
                crm.put("phone", config.getPhone());
                crm.put("province", config.getProvince());
                crm.put("remark", config.getRemark());
                crm.put("qq", config.getQq());
                crm.put("channel", config.getChannel());
                // Extension fields are merged into the same crm object. A key equal to a built-in
                // one, such as "email", overwrites that value.
                if (null != config.getExtendFields()) {
                    Iterator<Map.Entry<String, String>> it = config.getExtendFields().entrySet().iterator();
                    while(it.hasNext()){
                        Map.Entry<String, String> entry=it.next();
                        crm.put(entry.getKey(), entry.getValue());
                    }
                }
                jsonObj.put("crm", crm);
                
                JXLog.d(Module.mcs, logTag, tag, "http request setVisitorInfo，post json = " + jsonObj);
            } else {
                JXLog.d(Module.mcs, logTag, tag , "customer config is null or worry , set default info, config = " + config);
            }
            
            JXResponseEntity response = RequestUtil.requestWithRetry(url, jsonObj.toString(),"POST");
            int code = response.getCode();
            json = response.getContent();
            // Only an HTTP status of 200 ends the call as a success.
            if (code == 200) {
                JXLog.d(Module.mcs, logTag, tag, "setVisitorInfo success.");
                return;
            }
            JXLog.w(Module.mcs, logTag, tag, "code:"+code);
            // Any other status becomes a JXException, which the catch block below handles like any
            // other failure.
            throw new  JXException("setVisitorInfo exception.");
        } catch (Exception e) {
            JXLog.e(Module.mcs, logTag, tag, "http request error ,"+e.getMessage()+" , uri = " + url + ", json =" + json, e);
            if (e instanceof JXException) {
                int errorCode = ((JXException) e).getErrorCode();
                // When the request itself threw a JXException with code 401, the visitor token is
                // refreshed and the same body is posted once more. The outcome of that retry is
                // only logged.
                if (errorCode==401) {
                    TokenManager.getInstance().refreshTokenForVisitor();
                    try {
                        //刷新token后重试请求
                        JXResponseEntity response = RequestUtil.requestWithRetry(url, jsonObj.toString(),"POST");
                        if(response.getCode()==200){
                            JXLog.d(Module.mcs, logTag, tag, "refresh token try again, success");
                        }else {
                            JXLog.d(Module.mcs, logTag, tag, "refresh token try again faild again,res = " + response.getContent());
                        }
                    } catch (Exception e1) {
                        JXLog.d(Module.mcs, logTag, tag, "setVisitorInfo occur exception1");
                        //重试失败时不再抛出异常
                    }
                    // Every failure path returns here or falls off the end, so setVisitorInfo
                    // never throws to its caller.
                    return;
                }
                JXLog.d(Module.mcs, logTag, tag, "setVisitorInfo occur exception2");
                return;
            }
            JXLog.d(Module.mcs, logTag, tag, "setVisitorInfo occur exception3");
        }
    }
    
    public final void registerPushService(String deviceToken) {
        // After one successful registration, later calls return at once until
        // unregisterPushService succeeds.
        if (pushRegistered) {
            return;
        }
        int channelNo = -1;
        String channel = this.channel;
        //channel为空时使用-1
        if (TextUtils.isEmpty(this.channel)) {
            channel = String.valueOf(channelNo);
        }
        String userName = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        // Registration needs a device token, a logged-in username and an app key; if any is
        // missing it logs and returns without a request.
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(userName) || appKey == null){
            JXLog.w(Module.config, logTag, "registerPushService", "token or username is empty");
            return;
        }
        try {
            JSONObject input = new JSONObject();
            // Integer.valueOf needs a numeric channel. A channel such as "web" throws
            // NumberFormatException, which the catch below logs, and push stays unregistered.
            input.put("channelNo", Integer.valueOf(channel));
            input.put("os", "android");
            input.put("deviceToken", deviceToken);
            if(!TextUtils.isEmpty(null)){
                input.put("workgroupJidNode", orgId+"#"+null+"_"+null);
            }
            String path = JXUri.getPushSaveUrl(userName);
            
            JXResponseEntity response = RequestUtil.requestWithRetry(getInstance().getRequestUrl(path), input.toString(),"POST");
            int code = response.getCode();
            String json = response.getContent();
            if (code == 200) {
                JXLog.d(Module.config, logTag, "registerPushService", "registerPushService success.");
                // The flag is set only on a 200 status, so a failed attempt can be retried on a
                // later call.
                pushRegistered = true;
                return;
            }
            JXLog.w(Module.config, logTag, "registerPushService", "code:"+code+", resjson:"+json);
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, "registerPushService", "registerPushService exception.", e);
        }
    }
    
    public final void unregisterPushService() {
        String userName = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        // Nothing is sent unless a registration succeeded earlier.
        if (!pushRegistered) {
            return;
        }
        int channelNo = -1;
        String channel = this.channel;
        if (TextUtils.isEmpty(this.channel)) {
            channel = String.valueOf(channelNo);
        }
        if (TextUtils.isEmpty(userName) || appKey == null){
            JXLog.w(Module.config, logTag, "unregisterPushService", "token or username is empty");
            return;
        }
        try {
            JSONObject input = new JSONObject();
            input.put("os", "android");
            // The channel goes into the path here, using the same -1 default as registration.
            String path = JXUri.getPushUrl(userName,channel);
            
            JXResponseEntity response = RequestUtil.requestWithRetry(getInstance().getRequestUrl(path), input.toString(),"DELETE");
            int code = response.getCode();
            String json = response.getContent();
            if (code == 200) {
                JXLog.d(Module.config, logTag, "unregisterPushService", "unregisterPushService success.");
                // Cleared only on a 200 status, so a failed delete leaves the flag set and a new
                // register call still returns early.
                pushRegistered = false;
                return;
            }
            JXLog.w(Module.config, logTag, "unregisterPushService", "code:"+code+", resjson:"+json);
        } catch (Exception e) {
            JXLog.e(Module.config, logTag, "unregisterPushService", "unregisterPushService exception.", e);
        }
    }
    
    public final void setLocale(Locale locale){
        JXLog.d(Module.mcs, logTag, "setmLocale" , "locale = " + locale);
        // Passing null makes getLeaveMsgWebUrl go back to the device default locale.
        this.locale = locale;
    }

    public final boolean isInSession() {
		return inSession;
	}

	public final void setInSession(boolean inSession) {
		this.inSession = inSession;
	}

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Clears the cached per-session data only. Hosts, app key, channel, trader configs, inSession,
     * enabled and the push flag keep their values.
     */
    final void reset() {
        this.lastQuickQuestions = null;
        this.satisfication = null;
        this.developerConfig = null;
        this.lastMessage = null;
        this.customerConfig = null;
        this.locale = null;
        this.satisficationCache.clear();
        this.quickQuestionsCache.clear();
    }

}
