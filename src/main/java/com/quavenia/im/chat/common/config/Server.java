/*
 * Fetches the server configuration over HTTP, parses the JSON reply into a DmsInfo and caches it
 * in a single shared instance. getDms returns the cache if it is set; otherwise it calls fetchDms.
 * fetchDms builds the URL from the Endpoint read from AppSettings at construction, sends a GET and
 * hands a 200 body to parseDms. parseDms checks the body's own code, then fills each section
 * through one helper per key. Each helper catches its own errors, so a bad section leaves that
 * part empty or partly filled instead of failing the whole result. parseFileRestrictions also
 * copies the file limits into AppSettings, and clearDms drops the cache so the next getDms fetches
 * again.
 */
package com.quavenia.im.chat.common.config;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 封装一个Server对象用于管理各个服务器信息
 */
public final class Server {

    /**
     * Holds the last successfully parsed configuration; it stays null until a fetch succeeds and
     * is reset by clearDms.
     */
    private DmsInfo dmsCache = null;

    private String configPath = "config";

    /**
     * Created lazily by getInstance; because that getter is synchronized, concurrent first calls
     * still build only one instance.
     */
    private static Server instance;

    /**
     * Config-server address, read from AppSettings once in the constructor; later changes to those
     * settings are not seen by this instance.
     */
    private Endpoint address;

    private Server() {
        // 从本地设置中读取配置服务器的协议、地址和端口
        address = new Endpoint();
        address.protocol = AppSettings.getServerProtocol();
        address.ip = AppSettings.getServerAddress();
        address.port = AppSettings.getServerPort();
    }

    public static synchronized Server getInstance() {
        if (null == instance) {
            instance = new Server();
        }
        return instance;
    }

    /**
     * 尝试去本地缓存的dmsInfo，获取不到时请求并缓存
     */
    public final synchronized DmsInfo getDms() {
        // The method is synchronized, so concurrent callers wait for one fetch instead of each
        // sending a request; a cached value is returned as is, without consulting its validity or
        // timestamp.
        if (dmsCache != null) {
            // already cached, return cache
            JXLog.w(JXLog.Module.config, "server", "getdms", "dms has already got");
            return dmsCache;
        }
        // request
        DmsInfo dms = fetchDms();
        // On failure the cache stays null and null is returned, so the next call tries the request
        // again.
        if (dms != null) {
            dmsCache = dms;
            // A timestamp of 0, whether sent as 0 or absent from the JSON, is replaced by the
            // local time at which the configuration is cached.
            if (dmsCache.timestamp == 0) {
                // 如果时间戳没有设置，则使用当前时间
                dmsCache.timestamp = System.currentTimeMillis();
            }
        } else {
            JXLog.e(JXLog.Module.config, "server", "getdms", "dms get failed");
        }
        return dmsCache;
    }


    /**
     * Forces the next getDms call to fetch and parse the configuration again.
     */
    public final void clearDms() {
        dmsCache = null;
    }

    /**
     * Returns null on any failure: a non-200 status, an empty or unusable body, a body code
     * outside 200-299, or an exception while building the URL or sending the request.
     */
    private DmsInfo fetchDms() {
        DmsInfo dms = null;
        try {
            HashMap<String, String> headerParameters = new HashMap<String, String>();
            // The request timeout is passed to the HTTP client inside the header map, under
            // JXHttpConfig's timeout key.
            headerParameters.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
            // 获取host的地址和端口
            StringBuilder urlStringBuilder = new StringBuilder();
            urlStringBuilder.append(address.protocol).append("://")
                    .append(address.ip).append(":").append(address.port);
            JXLog.d("fetch dms requestUrl=" + urlStringBuilder.toString() + ", appkey =" + JXConfigManager.getInstance().getUrlOfAppKey());
            urlStringBuilder.append(JXEntityFactory.getInstance().getUri().getConfigInfoUrl());
            // In agent mode the current username is sent as the email query parameter, URL-encoded
            // as UTF-8 so "user@host" becomes "user%40host"; a null or empty name adds no
            // parameter.
            if (AgentMode.isAgent()) {
                String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
                if (!StringUtil.isNullOrEmpty(currentUsername)) {
                    urlStringBuilder.append("?email=").append(URLEncoder.encode(currentUsername, "UTF-8"));
                }
            }
            String url = urlStringBuilder.toString();

            JXResponseEntity response = JXHttpClient.getInstance().execute(url, headerParameters, null, "GET");

            int code = response.getCode();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // yields null.
            if (code == 200) {
                // parseDms can throw; the catch below logs the exception and leaves dms null.
                dms = parseDms(response.getContent());
            } else {
                JXLog.e(JXLog.Module.config, "server", "fetch",
                        "fetch dms http response code=" + code + " error");
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "fetch",
                    "fetch dms exception");
            JXLog.e(JXLog.Module.config, "server", "fetch",
                    e.getMessage(), e);
        }
        return dms;
    }

    /**
     * Returns null for an empty body or for a JSON object without a "code" key. It throws when the
     * JSON is malformed, when "code" is present but "message" is missing, or when code lies
     * outside 200-299.
     */
    private static DmsInfo parseDms(String content) throws Exception {

        if (TextUtils.isEmpty(content)) {
            return null;
        }
        DmsInfo dms = null;
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("code")) {
                int code = json.getInt("code");
                String message = json.getString("message");
                if (code < 200 || code > 299) {
                    JXLog.w(JXLog.Module.config, "server", "parse",
                            "request server info response code=" + code + "," + message);
                    // Caught just below, logged together with the whole content and rethrown as a
                    // plain Exception, so fetchDms receives a failure instead of a partial result.
                    throw new Exception();
                }
                dms = new DmsInfo();
                if (json.has("version")) {
                    dms.version = json.getString("version");
                }

                if (json.has("validity")) {
                    dms.validity = json.getLong("validity");
                }
                if (json.has("timestamp")) {
                    dms.timestamp = json.getLong("timestamp");
                }

                // Each section gets a fresh empty container before its parser runs, so these
                // fields are set even when the key is absent or its parse fails.
                dms.im = new ArrayList<Host>();
                parseImHosts(json, dms.im);

                dms.oss = new OssConfig();
                parseOssJSON(json, dms.oss);

                dms.rest = new ArrayList<Host>();
                parseRestHosts(json, dms.rest);

                dms.ice = new ArrayList<Host>();
                parseIceHosts(json, dms.ice);

                dms.leaveMsg = new ArrayList<Host>();
                parseLeaveMsgHosts(json, dms.leaveMsg);

                dms.fileRestrictions = new FileRestrictions();
                parseFileRestrictions(json, dms.fileRestrictions);
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse json exception content=" + content);
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
            throw new Exception();
        }
        return dms;
    }

    /**
     * Reads all eleven keys before writing any of them to AppSettings. If one key is missing or
     * has the wrong type, the exception skips every AppSettings update, while the fields already
     * read stay set on restrictions.
     */
    private static void parseFileRestrictions(JSONObject json, FileRestrictions restrictions) {
        try {
            if (json.has("ft")) {
                JSONObject ft = json.getJSONObject("ft");
                // Keys inside "ft" start with a capital letter, unlike the top-level keys.
                restrictions.imageMaxSize = ft.getInt("ImageMaxSize");
                restrictions.imageSuffix = ft.getString("ImageSuffix");
                restrictions.fileMaxSize = ft.getInt("FileMaxSize");
                restrictions.voiceSuffix = ft.getString("VoiceSuffix");
                restrictions.voiceDuration = ft.getInt("VoiceDuration");
                restrictions.videoSuffix = ft.getString("VideoSuffix");
                restrictions.videoDuration = ft.getInt("VideoDuration");
                restrictions.videoMaxSize = ft.getInt("VideoMaxSize");
                restrictions.voiceMaxSize = ft.getInt("VoiceMaxSize");
                restrictions.gwOssUrl =ft.getString("GwOssUrl");
                restrictions.fileSuffix =ft.getString("FileSuffix");
                // Copies each parsed limit into AppSettings, where code that never sees the
                // DmsInfo can read it.
                AppSettings.getInstance().setImageMaxSize(restrictions.imageMaxSize);
                AppSettings.getInstance().setImageSuffix(restrictions.imageSuffix);
                AppSettings.getInstance().setFileMaxSize(restrictions.fileMaxSize);
                AppSettings.getInstance().setVoiceSuffix(restrictions.voiceSuffix);
                AppSettings.getInstance().setVoiceDuration(restrictions.voiceDuration);
                AppSettings.getInstance().setVideoSuffix(restrictions.videoSuffix);
                AppSettings.getInstance().setVideoDuration(restrictions.videoDuration);
                AppSettings.getInstance().setFileSuffix(restrictions.fileSuffix);
                AppSettings.getInstance().setOssUrl(restrictions.gwOssUrl);
                 AppSettings.getInstance().setVideoMaxSize(restrictions.videoMaxSize);
                 AppSettings.getInstance().setVoiceMaxSize(restrictions.voiceMaxSize);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse ft json exception");
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
        }


    }

    /**
     * Domain, protocol and extend are optional here, while ip and port are required. A
     * JSONException on entry i stops the loop and leaves entries 0 to i-1 in iceList.
     */
    private static void parseIceHosts(JSONObject json, List<Host> iceList) {
        try {
            if (json.has("ice")) {
                JSONArray ice = json.getJSONArray("ice");
                int size = ice.length();
                for (int i = 0; i < size; i++) {
                    JSONObject e = ice.getJSONObject(i);
                    Host host = new Host();
                    if(e.has("domain")){
                        host.domain = e.getString("domain");
                    }
                    host.ip = e.getString("ip");

                    host.port = e.getInt("port");
                    if (e.has("protocol")) {
                        host.protocol = e.getString("protocol");
                    }
                    if (e.has("extend")) {
                        host.extend = e.getString("extend");
                    }
                    iceList.add(host);
                }
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse ice json exception");
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
        }
    }

    /**
     * Follows the same field rules and partial-list behaviour as parseIceHosts, applied to the
     * "leaveMsg" array.
     */
    private static void parseLeaveMsgHosts(JSONObject json, List<Host> leaveMsgList) {
        try {
            if (json.has("leaveMsg")) {
                JSONArray leaveMsg = json.getJSONArray("leaveMsg");
                int size = leaveMsg.length();
                for (int i = 0; i < size; i++) {
                    JSONObject e = leaveMsg.getJSONObject(i);
                    Host host = new Host();
                    if(e.has("domain")){
                        host.domain = e.getString("domain");
                    }
                    host.ip = e.getString("ip");

                    host.port = e.getInt("port");
                    if (e.has("protocol")) {
                        host.protocol = e.getString("protocol");
                    }
                    if (e.has("extend")) {
                        host.extend = e.getString("extend");
                    }
                    leaveMsgList.add(host);
                }
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse ice json exception");
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
        }
    }


    /**
     * Domain, ip and port are all required and extend is not read; any exception stops the loop
     * and keeps the hosts added before it.
     */
    private static void parseRestHosts(JSONObject json, List<Host> restList) {
        try {
            if (json.has("rest")) {
                JSONArray rest = json.getJSONArray("rest");
                int size = rest.length();
                for (int i = 0; i < size; i++) {
                    JSONObject e = rest.getJSONObject(i);
                    Host host = new Host();
                    host.domain = e.getString("domain");
                    host.ip = e.getString("ip");
                    host.port = e.getInt("port");
                    if (e.has("protocol")) {
                        host.protocol = e.getString("protocol");
                    }
                    restList.add(host);
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse rest json exception");
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
        }
    }

    /**
     * Uses the same required fields and stop-on-error behaviour as parseRestHosts, for the "im"
     * array.
     */
    private static void parseImHosts(JSONObject json, List<Host> imList) {
        try {
            if (json.has("im")) {
                JSONArray im = json.getJSONArray("im");
                int size = im.length();
                for (int i = 0; i < size; i++) {
                    JSONObject e = im.getJSONObject(i);
                    Host host = new Host();
                    host.domain = e.getString("domain");
                    host.ip = e.getString("ip");
                    host.port = e.getInt("port");
                    if (e.has("protocol")) {
                        host.protocol = e.getString("protocol");
                    }
                    imList.add(host);
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse im json exception");
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
        }
    }


    /**
     * Both url and secret are required; if secret is missing, url may already be set on oss when
     * the exception is caught.
     */
    private static void parseOssJSON(JSONObject json, OssConfig oss) {
        try {
            if (json.has("oss")) {
                JSONObject ossJSON = json.getJSONObject("oss");
                oss.url = ossJSON.getString("url");
                oss.secret = ossJSON.getString("secret");
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "server", "parse",
                    "parse oss json exception");
            JXLog.e(JXLog.Module.config, "server", "parse",
                    e.getMessage(), e);
        }
    }

    public static final class Endpoint {

        public int port;
        public String ip;
        public String protocol;

        public String toString() {
            StringBuffer builder = new StringBuffer();
            builder.append("protocol:").append(protocol).append(",ip:").append(ip)
                    .append(",port:").append(port);
            return builder.toString();
        }
    }

    /**
     * Limits from the "ft" section, filled and mirrored into AppSettings by parseFileRestrictions.
     */
    public static final class FileRestrictions {

        public int imageMaxSize;
        public String imageSuffix;
        public int fileMaxSize;

        public String voiceSuffix;
        public int voiceDuration;

        public String videoSuffix;
        public int videoDuration;

        public String gwOssUrl;
        public String fileSuffix ;
        public int videoMaxSize;
        public int voiceMaxSize  ;

        public String toString() {
            StringBuffer builder = new StringBuffer();
            builder.append("imageMaxSize:").append(imageMaxSize).append("\r\n");
            builder.append("imageSuffix:").append(imageSuffix).append("\r\n");
            builder.append("fileMaxSize:").append(fileMaxSize).append("\r\n");
            builder.append("voiceSuffix:").append(voiceSuffix).append("\r\n");
            builder.append("voiceDuration:").append(voiceDuration).append("\r\n");
            builder.append("videoSuffix:").append(videoSuffix).append("\r\n");
            builder.append("videoDuration:").append(videoDuration).append("\r\n");

            return builder.toString();
        }
    }

    /**
     * Settings from the "oss" section; both fields stay null when that key is absent.
     */
    public static final class OssConfig {

        public String url;
        public String secret;

        public String toString() {
            StringBuffer builder = new StringBuffer();
            builder.append("url:").append(url).append("\r\n");
            builder.append("secret:").append(secret).append("\r\n");
            return builder.toString();
        }

        /**
         * Two configs are equal when url and secret both match by String.equals.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (o instanceof OssConfig) {
                OssConfig e = (OssConfig) o;
                if (url.equals(e.url) && secret.equals(e.secret)) {
                    return true;
                }
                return false;
            }
            return false;
        }

    }

    /**
     * Fields default to empty strings and port 0, so any optional key absent from the JSON leaves
     * that default in place.
     */
    public static class Host {
        public String domain = "";
        public String ip = "";
        public int port = 0;
        public String protocol = "";
        public String extend = "";

        public String toString() {
            StringBuffer builder = new StringBuffer();
            builder.append("doamin:").append(domain).append("\r\n");
            builder.append("ip:").append(ip).append("\r\n");
            builder.append("port:").append(port).append("\r\n");
            builder.append("protocol:").append(protocol).append("\r\n");
            builder.append("extend:").append(extend).append("\r\n");
            return builder.toString();
        }

        /**
         * Equality compares domain, ip and port; protocol and extend do not take part.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (o instanceof Host) {
                Host e = (Host) o;
                if (domain.equals(e.domain) && ip.equals(e.ip) && port == e.port
                        && domain.equals(e.domain)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * parseDms always sets all six container fields, but a DmsInfo built elsewhere may leave them
     * null, which toString and equals both allow for.
     */
    public static final class DmsInfo {
        public String version = "";
        public long validity = 0;
        public long timestamp = 0;
        public List<Host> im;
        public OssConfig oss;
        public List<Host> rest;
        public List<Host> ice;
        public List<Host> leaveMsg;
        public FileRestrictions fileRestrictions;

        /**
         * Null sections are left out of the text instead of being printed as null.
         */
        @Override
        public String toString() {
            StringBuffer builder = new StringBuffer();
            builder.append("version:").append(version).append("\r\n");
            builder.append("validity:").append(validity).append("\r\n");
            builder.append("timestamp:").append(timestamp).append("\r\n");
            if (im != null) {
                builder.append("im:").append(im.toString()).append("\r\n");
            }
            if (oss != null) {
                builder.append("oss:").append(oss.toString()).append("\r\n");
            }
            if (rest != null) {
                builder.append("rest:").append(rest.toString()).append("\r\n");
            }
            if (ice != null) {
                builder.append("ice:").append(ice.toString()).append("\r\n");
            }
            if (leaveMsg != null) {
                builder.append("leaveMsg:").append(leaveMsg.toString()).append("\r\n");
            }
            if (fileRestrictions != null) {
                builder.append("fileRestrictions:").append(fileRestrictions.toString()).append("\r\n");
            }
            return builder.toString();
        }

        /**
         * Compares only version, validity and the im list, the list element by element through
         * Host.equals; timestamp and the other sections do not affect equality.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (o instanceof DmsInfo) {
                DmsInfo e = (DmsInfo) o;
                if (version.equals(e.version) && validity == e.validity) {
                    if (im == null) {
                        if (e.im != null) {
                            return false;
                        }
                        return true;
                    } else {
                        if (e.im == null) {
                            return false;
                        }
                        return im.equals(e.im);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }


    }
}
