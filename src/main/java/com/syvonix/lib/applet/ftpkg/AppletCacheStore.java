package com.syvonix.lib.applet.ftpkg;

import android.text.TextUtils;

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;

import java.util.concurrent.ConcurrentHashMap;

public class AppletCacheStore {
    private static final FinClipSDKCoreManager sdkManager =
            new FinClipSDKCoreManager.Builder().build();
    private static final ConcurrentHashMap<String, Boolean> flags = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> handles = new ConcurrentHashMap<>();

    /**
     * 根据identifier设置对应值
     */
    public static void setFlag(String identifier, boolean value) {
        flags.put(identifier, value);
    }

    /**
     * 返回ftpkg操作的SDK管理器实例
     */
    public static FinClipSDKCoreManager getSdkManager() {
        return sdkManager;
    }

    /**
     * 清除所有ftpkg文件句柄缓存
     */
    public static void clearHandles() {
        synchronized (AppletCacheStore.class) {
            handles.clear();
        }
    }

    /**
     * 查询对应的flag缓存值
     */
    public static boolean isFlagSet(String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            return false;
        } else {
            final Boolean flag = flags.get(identifier);
            return Boolean.TRUE.equals(flag);
        }
    }

    /**
     * 返回ftpkg文件句柄地址
     */
    public static long getHandle(String path) {
        synchronized (AppletCacheStore.class) {
            if (handles.containsKey(path)) {
                return handles.get(path);
            }
        }
        long handle = sdkManager.makeOpenFtpkg(path);
        if (handle != 0L) {
            handles.put(path, handle);
        }
        return handle;
    }

    /**
     * 从缓存里面移除对应的值
     */
    public static void removeFlag(String identifier) {
        flags.remove(identifier);
    }

    /**
     * 读取对应ftpkg文件句柄内容
     */
    public static byte[] readFileFromPackage(long handle, String path) {
        return sdkManager.makeFileReadInFtpkg(handle, path);
    }

    /**
     * 清空句柄缓存
     */
    public static void clearAllHandles() {
        synchronized (AppletCacheStore.class) {
            handles.clear();
        }
    }
}
