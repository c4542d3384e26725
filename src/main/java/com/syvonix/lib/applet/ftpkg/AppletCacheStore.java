/*
 * Caches ftpkg access state in static, process-wide maps: boolean flags by identifier, and native
 * handles by package path as opened by the shared SDK manager. getHandle opens or reuses a handle,
 * which readFileFromPackage then uses to read one file inside the package. clearHandles and
 * clearAllHandles both just empty the handle map. read and decrypt load a description file and
 * SM4-decrypt it.
 */
package com.syvonix.lib.applet.ftpkg;

import android.text.TextUtils;

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
        // Null or empty identifiers count as unset and never reach the map, which rejects null
        // keys.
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
            // The check and the fetch run under the class lock, so a concurrent clear cannot
            // remove the entry between them.
            if (handles.containsKey(path)) {
                return handles.get(path);
            }
        }
        long handle = sdkManager.makeOpenFtpkg(path);
        // Zero means the open failed. It is returned but not cached, so the next call with the
        // same path tries to open the package again.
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

    /**
     * 读取流式加载分包的描述文件内容
     */
    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * 解密分包描述文件：SM4 (ECB, PKCS7)，密钥取key的UTF-8字节的前16字节
     */
    public static byte[] decrypt(byte[] data, String key) throws Exception {
        // copyOf to 16 truncates longer keys and pads shorter ones with zero bytes, giving the
        // 128-bit key SM4 needs.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        PaddedBufferedBlockCipher cipher =
                new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(false, new KeyParameter(keyBytes));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        // doFinal removes the PKCS7 padding and throws on bad padding or on input that is not a
        // multiple of 16 bytes. The result is then trimmed, so 32 bytes ending in 4 pad bytes
        // return 28.
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }
}
