package com.syvonix.lib.applet.api.misc2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Base64ToTempFileApi extends BaseApi {
    /**
     * Supplies the app config that decides which temp directory receives the file.
     */
    private final Host host;

    public Base64ToTempFileApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"base64ToTempFilePath"};
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the text after the "base64," marker, so "data:image/png;base64,iVBO" gives "iVBO".
     * Input without the marker comes back unchanged. A null input throws inside the try and yields
     * "".
     */
    public static String stripBase64Header(String base64) {
        try {
            String[] split = base64.split("base64,");
            if (split.length > 1) {
                return split[1];
            } else {
                return base64;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hex-encodes the MD5 digest as 32 lowercase characters. Each byte is masked to 0..255 and
     * padded to two digits, so 0x0a becomes "0a" rather than "a".
     */
    private String md5Hex(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                int unsigned = (b & 0xff);
                if (unsigned < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(unsigned));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String base64Data = param.optString("base64Data");
        // fileType defaults to "png". The check below ignores case, so "JPG" passes, but the name
        // built later keeps the caller's spelling.
        String fileType = param.optString("fileType", "png");
        boolean fileTypeJpg = "jpg".equalsIgnoreCase(fileType);
        boolean fileTypePng = "png".equalsIgnoreCase(fileType);
        if (!fileTypeJpg && !fileTypePng) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("errMsg", "base64ToTempFilePath:fail - fileType must be jpg or png");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFail(jsonObject);
            return;
        }
        final String base64ImageString = stripBase64Header(base64Data);
        AppletTempDirProvider appletTempDirProvider = AppletTempDirProvider.createByAppConfig(getContext(), host.getAppConfig());
        // Produces a name like tmp_<32 hex chars>.png. Hashing a fresh random UUID gives each call
        // its own file.
        String outputName = String.format("tmp_%s.%s", md5Hex(UUID.randomUUID().toString()), fileType);
        File output = new File(appletTempDirProvider.getDirForWrite(), outputName);
        byte[] bytes = Base64.decode(base64ImageString, Base64.DEFAULT);
        try {
            output.createNewFile();
            try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
                fileOutputStream.write(bytes);
            }
            // Decoding the written file tests whether the bytes form an image at all. null means
            // BitmapFactory could not read them.
            Bitmap bitmap = BitmapFactory.decodeFile(output.getAbsolutePath());
            if (bitmap == null) {
                callback.onFail();
                return;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w == 0 || h == 0) {
                callback.onFail();
                return;
            }
            // Works out the crop box. x and y are clamped to at least 0, and width and height
            // default to the rest of the image and are clipped to it. Example: w=100, x=30,
            // width=100 gives realWidth 70. With x=120 the result is negative, so no crop happens.
            int x = Math.max(0, param.optInt("x", 0));
            int y = Math.max(0, param.optInt("y", 0));
            int width = Math.max(0, param.optInt("width", w - x));
            int realWidth = Math.min(w - x, width);
            int height = Math.max(0, param.optInt("height", h - y));
            int realHeight = Math.min(h - y, height);
            // Crops only when both sizes are positive; otherwise the whole decoded image goes on
            // unchanged.
            if (realWidth > 0 && realHeight > 0) {
                try {
                    bitmap = Bitmap.createBitmap(bitmap, x, y, realWidth, realHeight);
                } catch (Throwable e) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("errMsg", "base64ToTempFilePath:fail - " + e.getMessage());
                    callback.onFail(jsonObject);
                    return;
                }
            }
            if (bitmap == null) {
                callback.onFail();
                return;
            }
            // Reads the size again because cropping may have replaced the bitmap.
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            if (w == 0 || h == 0) {
                callback.onFail();
                return;
            }
            // optInt returns 0 when a key is missing. Scaling therefore happens only when both
            // destWidth and destHeight are positive; giving just one keeps the size. The aspect
            // ratio is not preserved.
            int destWidth = Math.max(0, param.optInt("destWidth"));
            int destHeight = Math.max(0, param.optInt("destHeight"));
            Bitmap bitmapScale = bitmap;
            if (destWidth > 0 && destHeight > 0) {
                bitmapScale = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
            }
            // Rewrites the same output file at quality 100 in the format the caller asked for.
            FileUtils.saveBitmap(output, bitmapScale, fileTypeJpg ?
                    Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errMsg", "base64ToTempFilePath:ok");
            jsonObject.put("tempFilePath", String.format("%s%s", "finfile://", outputName));
            callback.onSuccess(jsonObject);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

}
