/*
 * Value object that HttpService.getUploadResult builds from the upload server's JSON reply and
 * hands to the listener's onSuccess. code is fixed at construction, and the other fields are
 * filled only for keys present in the reply.
 */
package com.quavenia.im.chat.common.http;

public final class UploadResult {
    private int code;
    private String remoteUrl;
    private String picUuid;
    private String bucket;
    private String fileName;
    /**
     * Boxed, so an absent expiredTime or fileSize stays null instead of 0.
     */
    private Long expiredTime;
    private Long fileSize;

    /**
     *            上传状态
     */
    public UploadResult(int code){
        this.code = code;
    }

    /**
     * uploadFile treats 10000 as success and sends any other value to onError.
     */
    public final int getCode() {
        return code;
    }

    /**
     * @return url
     */
    public final String getRemoteUrl() {
        return remoteUrl;
    }

    public final void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final Long getExpiredTime() {
        return expiredTime;
    }

    public final void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public final void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public final String toString() {
        // Prints every field, showing null for any field that was never set.
        StringBuilder sb=new StringBuilder();
        sb.append("UploadResult [code=")
                .append(code)
                .append(", remoteURL=")
                .append(remoteUrl)
                .append(", picUuid=")
                .append(picUuid)
                .append(", bucket=")
                .append(bucket)
                .append(", fileName=")
                .append(fileName)
                .append(", expiredTime=")
                .append(expiredTime)
                .append(", fileSize=")
                .append(fileSize)
                .append("]");
        return sb.toString();
    }

}
