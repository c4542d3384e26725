package com.syvonix.lib.applet.api.media;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.config.AppConfig;
import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import com.syvonix.lib.applet.ftpkg.AppletCacheStore;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.AppInfoUtils;
import com.syvonix.lib.applet.utils.MD5Utils;
import com.syvonix.lib.applet.utils.HostMessenger;
import com.syvonix.lib.applet.utils.IoUtils;
import com.syvonix.lib.applet.utils.MimeTypeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfoApi extends BaseApi {
    /**
     * Absolute path of the applet's writable temp directory, resolved once in the constructor;
     * downloaded images are written here.
     */
    final String tempDir;
    private final Host host;

    public ImageInfoApi(Host host) {
        super(host.getActivity());
        this.host = host;
        this.tempDir = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.getAppConfig()).getDirForWrite().getAbsolutePath();
    }

    @Override
    public String[] apis() {
        return new String[]{"getImageInfo"};
    }

    @Override
    public void invoke(String event, JSONObject data, final ICallback callback) {
        // optString yields an empty string when src is absent, so a missing key fails here like an
        // empty one.
        String filePath = data.optString("src");
        if (TextUtils.isEmpty(filePath)) {
            callback.onFail();
            return;
        }
        // http and https URLs take the asynchronous download path; invoke returns at once and the
        // callback fires later.
        if (URLUtil.isNetworkUrl(filePath)) {
            downloadImage(filePath, callback, event);
            return;
        }
        AppConfig appConfig = host.getAppConfig();
        // finfile图片 拼接路径调用
        if (filePath.startsWith("finfile://")) {
            String path = AbsAppletDirProvider.convertFinFilePath(getContext(), appConfig, filePath);
            File file = new File(path);
            if (!file.exists()) {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth, outHeight and
            // outMimeType without allocating pixels; if the file can't be decoded, outMimeType
            // stays null and the type becomes empty.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            try {
                String type = getImageType(options.outMimeType);
                String exifOrientation = getExifOrientation(path);
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                result.put("path", filePath);
                result.put("orientation", exifOrientation);
                result.put("type", type);
                callback.onSuccess(result);
            } catch (JSONException e) {
                FLog.e("ImageInfoModule","getImageInfo assemble result exception!");
                callback.onFail();
            }
        } else {
            // 小程序包内图片路径
            File sourcePath = appConfig.getMiniAppResourcePath(getContext(),filePath);
            // Falls back in order: applet resource path, then the src string as a plain file path.
            if (!sourcePath.exists()) {
                sourcePath = new File(filePath);
            }
            if (!sourcePath.exists()) {
                // Only when both local lookups miss and the app's cache flag is set is the file
                // requested through HostMessenger; the result replaces sourcePath and is checked
                // again below.
                if (AppletCacheStore.isFlagSet(host.getAppId())) {
                    sourcePath = HostMessenger.getSourceFile(host, sourcePath.getAbsolutePath());
                }
            }
            if (sourcePath.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sourcePath.getAbsolutePath(), options);
                try {
                    String type = getImageType(options.outMimeType);
                    String exifOrientation = getExifOrientation(sourcePath.getAbsolutePath());
                    JSONObject result = new JSONObject();
                    result.put("width", options.outWidth);
                    result.put("height", options.outHeight);
                    // As in the finfile branch, the path echoed back is the src the caller gave.
                    result.put("path", filePath);
                    result.put("orientation", exifOrientation);
                    result.put("type", type);
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FLog.e("ImageInfoModule","getImageInfo assemble result exception!");
                    callback.onFail();
                }
            } else {
                try {
                    callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

    }


    /**
     * Builds a GET request for the image and queues it on the shared OkHttp client;
     * ImageDownloadCallback writes the body to the temp dir and reports back.
     */
    private void downloadImage(String url, final ICallback callback, String event) {
        Request.Builder builder = new Request.Builder().url(url);
        try {
            // A failure while building the Referer only drops the header; the request is still
            // sent.
            String referer = AppInfoUtils.getReferer(host.getFinAppInfo());
            if (!TextUtils.isEmpty(referer)) {
                builder.addHeader("Referer", referer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request request = builder.build();
        host.getFinContext().getOkHttpUtil().enqueue(request, new ImageDownloadCallback(this, callback, event, url));
    }

    /**
     * Holds the caller's callback, event name and URL for the duration of one download, and uses
     * the api's handler and helpers to report the outcome.
     */
    @SuppressWarnings({"InnerClassMayBeStatic", "FieldCanBeLocal"})
    private static class ImageDownloadCallback implements Callback {

        final ICallback callback;
        final String event;
        final String url;
        final ImageInfoApi api;

        ImageDownloadCallback(ImageInfoApi api, ICallback callback, String event, String url) {
            this.api = api;
            this.callback = callback;
            this.event = event;
            this.url = url;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network failures are posted to the handler, so onFail runs on the handler's thread
            // rather than the OkHttp thread.
            api.handler.post(new DownloadFailRunnable(this));
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A non-2xx status fails right away, closing the response first, without writing a
            // file.
            if (!response.isSuccessful()) {
                response.close();
                callback.onFail(CallbackHandlerKt.apiFail(event, "image error!"));
                return;
            }
            File mergeFile = null;
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // The name is tmp_ + MD5 of the URL + an extension derived from the response, so a
                // repeat download of the same URL overwrites the same file.
                mergeFile = new File(api.tempDir, "tmp_" + MD5Utils.getMD5String(url) + MimeTypeUtils.getFileExtension(response));
                if (!mergeFile.getParentFile().exists()) {
                    mergeFile.getParentFile().mkdirs();
                }
                inputStream = response.body().byteStream();
                outputStream = new FileOutputStream(mergeFile);
                byte[] buf = new byte[4096];
                int len;
                // Copies the body in 4 KB chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(buf)) >= 0) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            } catch (IOException e) {
                // A partly written file is deleted on I/O error; the success runnable then finds
                // no file and reports failure.
                if (mergeFile != null && mergeFile.exists()) {
                    mergeFile.delete();
                }
            } finally {
                IoUtils.closeQuietly(inputStream, outputStream);
            }
            String filePath = mergeFile.getAbsolutePath();
            // Decoding and the callback are posted to the handler whether or not the copy
            // succeeded; DownloadSuccessRunnable checks that the file exists.
            api.handler.post(new DownloadSuccessRunnable(this, mergeFile, filePath));

        }

        // Reports a network failure to the caller with the shared image error message.
        @SuppressWarnings("InnerClassMayBeStatic")
        static class DownloadFailRunnable implements Runnable {
            final ImageDownloadCallback downloader;

            DownloadFailRunnable(ImageDownloadCallback downloader) {
                this.downloader = downloader;
            }

            @Override
            public void run() {
                downloader.callback.onFail(CallbackHandlerKt.apiFail(downloader.event, "image error!"));
            }
        }

        // Reads size, type and orientation from the downloaded file and reports them, or reports
        // failure if the file is gone or the JSON can't be built.
        static class DownloadSuccessRunnable implements Runnable {
            final ImageDownloadCallback downloader;
            final File file;
            final String filePath;

            DownloadSuccessRunnable(ImageDownloadCallback downloader, File file, String filePath) {
                this.downloader = downloader;
                this.file = file;
                this.filePath = filePath;
            }

            @Override
            public void run() {
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    JSONObject resp = new JSONObject();
                    try {
                        String type = downloader.api.getImageType(options.outMimeType);
                        String exifOrientation = downloader.api.getExifOrientation(filePath);
                        resp.put("width", options.outWidth);
                        resp.put("height", options.outHeight);
                        resp.put("path", "finfile://" + file.getName());
                        resp.put("orientation", exifOrientation);
                        resp.put("type", type);
                        downloader.callback.onSuccess(resp);
                        return;
                    } catch (JSONException e) {
                        FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    }
                }
                // Reached when the file is missing or result assembly threw; a success returns
                // above.
                downloader.callback.onFail(CallbackHandlerKt.apiFail(downloader.event, "image error!"));
            }
        }
    }

    /**
     * Returns the subtype after the first slash, e.g. image/png gives png; null, empty or
     * slash-less input gives an empty string.
     */
    final String getImageType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return "";
        } else {
            String type = "";
            int index = mimeType.indexOf("/");
            if (index != -1) {
                type = mimeType.substring(index + 1);
            }
            return type;
        }
    }

    /**
     * Maps the EXIF orientation tag to a direction name; if the file can't be opened, degree stays
     * 0, which is ORIENTATION_UNDEFINED, and the result is up.
     */
    final String getExifOrientation(String filePath) {
        String orientation;
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            degree = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        }
        // Rotation tags give right, down or left; the four mirrored tags get a -mirrored suffix;
        // normal, undefined and any unknown value fall back to up.
        switch (degree) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = "right";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = "down";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = "left";
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                orientation = "up-mirrored";
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                orientation = "down-mirrored";
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                orientation = "left-mirrored";
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                orientation = "right-mirrored";
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                orientation = "up";
                break;
        }
        return orientation;
    }
}
