/*
 * Lazily created singleton that holds per-account media directories under
 * "/Android/data/<package>/<appkey>/<jid>/" on the external storage root, falling back to the
 * app's internal files directory. init builds image, voice, video and file directories plus
 * thumbnail subdirectories and creates them on disk; until init runs with a non-null context, the
 * getters return null. getRootDir works without init by rebuilding the shared root path.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class MediaDirs {
    private static MediaDirs instance;

    /**
     * Static and shared; set by init or lazily by getRootDir.
     */
    private static String rootPath;

    private File voiceDir = null;
    private File imageDir = null;
    private File videoDir = null;
    private File fileDir = null;
    private File storageRoot = null;

    private File imageThumbDir = null;
    private File videoThumbDir = null;

    public static MediaDirs getInstance() {
        if (instance == null) {
            instance = new MediaDirs();
        }
        return instance;
    }

    public void init(Context context, String appkey, String jid) {
        if (context == null) {
            return;
        }

        String packageName = context.getPackageName();
        rootPath = "/Android/data/" + packageName + "/";

        // init sub dirs

        String dir = rootPath + appkey + "/" + jid +"/image/";
        // The child path begins with '/', but File(parent, child) joins it under the parent, e.g.
        // /sdcard + /Android/data/pkg/key/jid/image/ gives /sdcard/Android/data/pkg/key/jid/image.
        imageDir = new File(getStorageRoot(context), dir);

        if (!imageDir.exists()) {
            // mkdirs also creates missing parents; its result is ignored, so a creation failure
            // still leaves the field set.
            imageDir.mkdirs();
        }

        imageThumbDir = new File(imageDir, "thumbnail/");
        if (!imageThumbDir.exists()) {
            imageThumbDir.mkdirs();
        }

        dir = rootPath + appkey + "/" + jid + "/voice/";
        voiceDir = new File(getStorageRoot(context), dir);
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }

        dir = rootPath + appkey + "/" + jid + "/video/";
        videoDir = new File(getStorageRoot(context), dir);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }

        videoThumbDir = new File(videoDir, "thumbnail/");
        if (!videoThumbDir.exists()) {
            videoThumbDir.mkdirs();
        }

        dir = rootPath + appkey + "/" + jid + "/file/";
        fileDir = new File(getStorageRoot(context), dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
    }

    /**
     * When the external root exists it is returned but not stored, so the check repeats on each
     * call; only the internal fallback is cached, and once cached it is used from then on.
     */
    private File getStorageRoot(Context context) {
        if (storageRoot == null) {
            File sdDir = Environment.getExternalStorageDirectory(); // 获取根目录

            if (sdDir.exists()) {
                return sdDir;
            } else {
                storageRoot = context.getFilesDir();
            }
        }
        return storageRoot;
    }

    public final File getVoiceDir() {
        return voiceDir;
    }

    public final File getImageDir() {
        return imageDir;
    }
    
    public final File getImageThumbDir() {
        return imageThumbDir;
    }

    public final File getVideoDir() {
        return videoDir;
    }
    
    public final File getVideoThumbDir() {
        return videoThumbDir;
    }

    public final File getFileDir() {
        return fileDir;
    }
    
    /**
     * Rebuilds rootPath when init has not run, giving callers such as VoiceRecorder a directory
     * before any account is set up.
     */
    public final File getRootDir(Context context) {
        if (rootPath == null) {
            String packageName = context.getPackageName();
            rootPath = "/Android/data/" + packageName + "/";
        }
        return new File(getStorageRoot(context), rootPath);
    }
}
