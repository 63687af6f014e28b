/*
 * Puts two OkHttp clients behind one lazily created instance. httpClient, with 60-second read and
 * write timeouts, serves JSON calls through httpConnect; fileClient, with 600-second timeouts,
 * serves uploads and downloads. An upload posts a multipart form holding a random picUuid and the
 * file, and sends the session token plus a numeric file-type code in the X-TOKEN header. The
 * asynchronous upload streams the file through a progress-reporting body and turns the server's
 * JSON reply into an UploadResult via getUploadResult. A download streams the body to disk and
 * reports progress through DownLoadListener; the listener callbacks of the enqueued calls run on
 * OkHttp worker threads, not on the caller's thread.
 */
package com.quavenia.im.chat.common.http;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpService {

    private final String mClassName = HttpService.class.getSimpleName();

    /**
     * Values are in seconds. OkHttp applies read and write timeouts to each single read or write,
     * not to the whole transfer.
     */
    private static final int MAX_UPLOAD_TIME_OUT = 600;
    private static final int DEFAULT_TIME_OUT = 60;

    private final OkHttpClient httpClient;
    private final OkHttpClient fileClient = new OkHttpClient.Builder()
            .readTimeout(MAX_UPLOAD_TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(MAX_UPLOAD_TIME_OUT, TimeUnit.SECONDS)
            .build();

    private HttpService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);

        httpClient = builder.build();
    }

    /**
     * Holder class: INSTANCE is built the first time getInstance touches Inner, and JVM class
     * initialisation runs that creation once, even with concurrent callers.
     */
    private static class Inner {
        static final HttpService INSTANCE = new HttpService();
    }

    public static HttpService getInstance() {
        return Inner.INSTANCE;
    }

    /**
     * File-type codes appended to the X-TOKEN header. The upload methods map FILE, IMAGE, VIDEO,
     * RICHTEXT and VOICE onto them, with RICHTEXT sharing the image code.
     */
    public static final String TYPE_IMAGE = "1000";
    public static final String TYPE_FILE = "1001";
    public static final String TYPE_VIDEO = "1002";
    public static final String TYPE_VOICE = "1003";

    /**
     * Sent unchanged as the X-MIME-TYPE header of every upload, as one comma-separated list.
     */
    private static final String MIMETYPE = "application/zip,application/octet-stream,application/x-rar,image/jpeg,image/gif,image/png,image/x-png,image/pjpeg,image/bmp,image/x-ms-bmp,application/msword,application/vnd.openxmlformats-officedocument.wordprocessingml.document,application/vnd.ms-excel,application/x-excel,application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,application/vnd.ms-powerpoint,application/vnd.openxmlformats-officedocument.presentationml.presentation,application/vnd.ms-powerpoint,text/plain,application/x-tar,video/mpeg,video/quicktime,video/x-msvideo,video/rm,video/mp4,video/3gp,video/x-mpeg,audio/AMR,audio/amr,audio/mpeg3,audio/x-mpeg-3,audio/mpeg,application/vnd.openxmlformats-officedocument.presentationml.slideshow,application/pdf";

    /**
     * 文件上传
     */
    public Call uploadFile(String path, String uploadUrl, final String messageId, final JXMessage.Type messageType, final UploadListener uploadListener){
        File file = new File(path);
        // A fresh random value on each call, sent only as the picUuid form field; it is neither
        // kept nor returned.
        String picUuid = UUID.randomUUID().toString();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        builder.addFormDataPart("picUuid",picUuid);
        // The part has no Content-Type because the media type passed is null. Its bytes come from
        // the progress body, so onUploading fires while OkHttp writes the request.
        builder.addFormDataPart("file",file.getName(), createProgressRequestBody(null, file, messageId,uploadListener));

        MultipartBody multipartBody = builder.build();

        // The token is read at call time, so an upload started after the session changes sends the
        // new token.
        String token = JXEntityFactory.getInstance().getSession().getToken();
        // Starts as the image code, so a null or unlisted message type is uploaded as an image.
        String fileType = TYPE_IMAGE;
        if(messageType == JXMessage.Type.FILE){
            fileType = TYPE_FILE;
        }else if(messageType == JXMessage.Type.IMAGE){
            fileType = TYPE_IMAGE;
        }else if(messageType == JXMessage.Type.VIDEO){
            fileType = TYPE_VIDEO;
        }else if(messageType == JXMessage.Type.RICHTEXT){
            fileType = TYPE_IMAGE;
        }else if(messageType == JXMessage.Type.VOICE){
            fileType = TYPE_VOICE;
        }

        // X-TOKEN is the token, then the literal "$$1$$", then the type code; for token "abc" and
        // a VIDEO message it is "abc$$1$$1002".
        Request request = new Request.Builder()
                .url(uploadUrl)
                .header("X-MIME-TYPE",MIMETYPE)
                .header("X-TOKEN",token+"$$1$$"+fileType)
                .post(multipartBody).build();

        Call call = fileClient.newCall(request);

        // enqueue returns at once. The returned Call lets the caller cancel, which OkHttp reports
        // through onFailure with an IOException.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                JXLog.e(JXLog.Module.file, mClassName, "uploadFile", "upload failure messageid = " + messageId+ ",  error message="+e.getMessage());
                if (uploadListener != null){
                    // No HTTP status exists on this path, so 500 is reported for network errors,
                    // cancellation and timeouts alike.
                    uploadListener.onError(messageId, e,HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (uploadListener != null){
                    // Success needs both HTTP 200 and a JSON body whose code is 10000. A 200 with
                    // any other code, or with a body getUploadResult cannot parse, still goes to
                    // onError with httpCode 200.
                    if(response.code()== HttpURLConnection.HTTP_OK){
                        String result = response.body().string();
                        UploadResult uploadResult= getUploadResult(result);
                        if (uploadResult != null && uploadResult.getCode() == 10000) {
                            uploadListener.onSuccess(messageId, uploadResult);
                        } else {
                            JXLog.e(JXLog.Module.file, mClassName, "uploadFile", "upload gw error messageid =" + messageId + " , response = " + result);
                            uploadListener.onError(messageId, new Exception("upload failed, result="+result), response.code());
                        }
                    }else{
                        JXLog.e(JXLog.Module.file, mClassName, "uploadFile", "upload http error messageid =" + messageId + " , response = " + response);
                        uploadListener.onError(messageId, new Exception("upload failed"), response.code());
                    }
                }
                // Closed whether or not a listener was given, which releases the connection.
                response.close();
            }
        });

        return call;
    }

    /**
     * 文件上传
     */
    public Response uploadFile(String path, JXMessage.Type messageType, String uploadUrl) throws IOException {
        File file = new File(path);
        String picUuid = UUID.randomUUID().toString();


        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        builder.addFormDataPart("picUuid",picUuid);
        // Unlike the asynchronous variant, this file part reports no progress.
        builder.addFormDataPart("file",file.getName(), RequestBody.create(null, file));

        MultipartBody multipartBody = builder.build();

        String token = JXEntityFactory.getInstance().getSession().getToken();
        String fileType = TYPE_IMAGE;
        if(messageType == JXMessage.Type.FILE){
            fileType = TYPE_FILE;
        }else if(messageType == JXMessage.Type.IMAGE){
            fileType = TYPE_IMAGE;
        }else if(messageType == JXMessage.Type.VIDEO){
            fileType = TYPE_VIDEO;
        }else if(messageType == JXMessage.Type.RICHTEXT){
            fileType = TYPE_IMAGE;
        }else if(messageType == JXMessage.Type.VOICE){
            fileType = TYPE_VOICE;
        }

        Request request = new Request.Builder()
                .url(uploadUrl)
                .header("X-MIME-TYPE",MIMETYPE)
                .header("X-TOKEN",token+"$$1$$"+fileType)
                .post(multipartBody).build();

        // Blocks the calling thread, within the 600-second per-operation timeouts. The caller owns
        // the returned Response and must close it; it must also check the status itself, since no
        // status or JSON check is made here.
        Call call = fileClient.newCall(request);
        return call.execute(); // 同步执行
    }


    public Call downLoadFile(String downLoadUrl, final String messageId, final String savePath, final DownLoadListener downLoadListener) {
        // Plain GET on fileClient, so the 600-second read timeout applies between chunks of a slow
        // download.
        Request request = new Request.Builder().url(downLoadUrl).get().build();
        Call call = fileClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (downLoadListener != null){
                    // As with uploads, 500 stands for any failure that has no response.
                    downLoadListener.onError(messageId, e,HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                // 下载保存的文件
                File saveFile = null;
                final int responseCode = response.code();
                // Any status other than 200, including other 2xx codes such as 206, is an error.
                // The response is closed here because the stream-and-close path below is skipped.
                if (responseCode!= HttpURLConnection.HTTP_OK) {
                    if (downLoadListener != null){
                        downLoadListener.onError(messageId, new Exception("down failed"), responseCode);
                    }
                    response.close();
                    return;
                }
                try {
                    // contentLength is -1 when the server sends no length, so onDownloading then
                    // reports a max of -1.
                    long total = response.body().contentLength();
                    long current = 0;
                    is = response.body().byteStream();
                    saveFile = new File(savePath);
                    // A savePath with no parent directory gives a null parentFile. That throws
                    // here and lands in the catch, which reports onError.
                    File parentFile = saveFile.getParentFile();
                    if (!parentFile.exists() || !parentFile.isDirectory()) {
                        parentFile.mkdirs();
                    }
                    if (!saveFile.exists()){
                        saveFile.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so a file already at savePath
                    // is overwritten, not appended to.
                    fos = new FileOutputStream(saveFile);
                    // Progress fires after every read of up to 2048 bytes, with no throttling, on
                    // the OkHttp worker thread.
                    while ((len = is.read(buf)) != -1) {
                        current += len;
                        fos.write(buf, 0, len);
                        if (downLoadListener != null){
                            downLoadListener.onDownloading(messageId,current,total);
                        }
                    }
                    fos.flush();
                    if (downLoadListener != null){
                        // Downloads pass a null UploadResult; success means only that the whole
                        // stream was written to disk.
                        downLoadListener.onSuccess(messageId, null);
                    }
                } catch (Exception e) {
                    if (downLoadListener != null){
                        downLoadListener.onError(messageId, e,responseCode);
                    }
                    // Removes the partial file so that a failed download leaves nothing at
                    // savePath. This also deletes a file that existed there before the call.
                    if(saveFile!=null && saveFile.exists()){
                        saveFile.delete();
                    }
                } finally {
                    // Closing the body's stream also releases the response, which the success path
                    // never closes directly.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
        return call;
    }

    public static class SelfTrustManager implements TrustManager, X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

    }

    public static UploadResult getUploadResult(String resultJson){
        // Returns null when the text is not JSON or lacks "code". Once code is read, a later field
        // of the wrong type stops parsing, but the partly filled result is still returned; for
        // {"code":10000,"fileSize":"big"} the result has code 10000 and no fileSize.
        UploadResult res = null;
        try {
            JSONObject json = new JSONObject(resultJson);
            if (json.has("code")) {
                int code = json.getInt("code");
                res = new UploadResult(code);
            } else {
                return null;
            }

            if (json.has("remoteURL"))
                res.setRemoteUrl(json.getString("remoteURL"));

            if (json.has("fileName"))
                res.setFileName(json.getString("fileName"));

            if (json.has("expiredTime"))
                res.setExpiredTime(json.getLong("expiredTime"));

            if (json.has("fileSize"))
                res.setFileSize(json.getLong("fileSize"));

        } catch (Exception e) {
            JXLog.e(JXLog.Module.network, HttpService.class.getSimpleName(), "getUploadResult", "getUploadResult resultJson=" + resultJson, e);
        }
        return res;
    }

    /**
     * Callbacks shared by uploads and downloads. httpCode is the HTTP status, or 500 when the call
     * failed before any response.
     */
    public interface Listener {

        void onSuccess(String messageId, UploadResult result);

        void onError(String messageId, Exception e, int httpCode);
    }

    public interface UploadListener extends Listener {

        /**
         * current and max are byte counts. Uploads report at most once every 100 ms, so the final
         * count may never be reported.
         */
        void onUploading(String messageId, long current, long max);
    }

    public interface DownLoadListener extends Listener {

        /**
         * Called after every chunk is written to disk; max is -1 when the length is unknown.
         */
        void onDownloading(String messageId, long current, long max);
    }

    /**
     * Content-Type of every POST, PUT and DELETE body built in httpConnect, so those bodies are
     * sent as UTF-8 JSON.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * httpClient
     * @param httpRequest
     * @return
     * @throws IOException
     */
    public HttpResponse httpConnect(HttpRequest httpRequest) throws IOException {

        HttpResponse httpResponse;
        Request.Builder reqBuilder = null;

        //request headers
        Map<String, String> headers = httpRequest.getHeaders();

        // The method is matched case-sensitively against the four constants. Any other value
        // leaves reqBuilder null, and the build below then throws a NullPointerException.
        if(JXHttpClientManager.POST.equals(httpRequest.getMethod())){
            //post只支持json传参数
            RequestBody requestBody = RequestBody.create(JSON, httpRequest.getBody());
            reqBuilder = new Request.Builder().url(httpRequest.getUrl()).post(requestBody);
        }else if(JXHttpClientManager.PUT.equals(httpRequest.getMethod())){
            RequestBody requestBody = RequestBody.create(JSON,httpRequest.getBody());
            reqBuilder = new Request.Builder().url(httpRequest.getUrl()).put(requestBody);
        }else if(JXHttpClientManager.GET.equals(httpRequest.getMethod())){
            // A GET ignores the request body.
            reqBuilder = new Request.Builder().url(httpRequest.getUrl()).get();
        }else if(JXHttpClientManager.DELETE.equals(httpRequest.getMethod())){
            RequestBody requestBody = RequestBody.create(JSON,httpRequest.getBody());
            reqBuilder = new Request.Builder().url(httpRequest.getUrl()).delete(requestBody);
        }
        if(headers != null && !headers.isEmpty()){
            // Headers.of rejects null names or values, so every entry in the map must be non-null.
            reqBuilder.headers(Headers.of(headers));
        }

        Request request = reqBuilder.build();
        request.isHttps();
        try {
            // Runs synchronously on the caller's thread with the 60-second client. Any status,
            // including 4xx and 5xx, comes back as a normal HttpResponse; only transport failures
            // throw.
            Response response = httpClient.newCall(request).execute();
            int code = response.code();
            // Reads the whole body into memory before returning, which also releases the
            // connection.
            String body = response.body().string();
            Map<String, List<String>> headersMap = response.headers().toMultimap();
            httpResponse = new HttpResponse();
            httpResponse.setCode(code);
            httpResponse.setContent(body);
            httpResponse.setHeaders(headersMap);
        } catch (IOException e) {
            throw e;
        }
        return httpResponse;
    }

    /**
     * Builds a body that streams the file in reads of up to 2048 bytes and reports progress to
     * uploadListener. Its length is file.length(), which is 0 for a missing file.
     */
    public RequestBody createProgressRequestBody(final MediaType contentType, final File file,final String messageId, final UploadListener uploadListener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long total = contentLength();
                    long current = 0;
                    long preTime = -1;
                    // The first chunk is reported at once because preTime starts at -1, and later
                    // chunks at most once per 100 ms. With 10 ms between chunks, chunks 1, 11, 21
                    // and so on are reported.
                    for (long readCount = 0; (readCount = source.read(buf, 2048)) != -1;) {
                        sink.write(buf, readCount);
                        current+= readCount;
                        if(System.currentTimeMillis() - preTime >= 100){
                            preTime = System.currentTimeMillis();
                            if (uploadListener != null){
                                uploadListener.onUploading(messageId, current, total);
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    // A file that can't be read, or a failed write, fails the call instead of
                    // sending a short body.
                    throw e;
                }finally {
                    try{
                        if (source != null)
                            Util.closeQuietly(source);
                    }catch (Exception e){}
                }
            }
        };
    }
}
