/*
 * Replaces the camera screen of EasyPhotos (served only on JitPack, not here). It takes a picture
 * or records a video through Android's camera intent (ACTION_IMAGE_CAPTURE / ACTION_VIDEO_CAPTURE,
 * or a chooser of both for "ALL"), writing into the stored directory, and returns the file the way
 * the caller reads it: the extra "extraResultCaptureImagePath" or "extraResultCaptureVideoPath".
 * The output file is shared with the camera app through the FileProvider declared in the manifest
 * under "<package>.easyphotos.fileprovider".
 */
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class EasyCameraActivity extends Activity {

    /** "IMAGE", "VIDEO" or "ALL". */
    public static final String EXTRA_CAPTURE_TYPE = "easyCameraCaptureType";
    /** Directory the capture is written to. */
    public static final String EXTRA_STORED_DIR = "easyCameraStoredDir";
    /** Longest recording in milliseconds; 0 leaves it to the camera app. */
    public static final String EXTRA_MAX_DURATION = "easyCameraMaxDuration";
    public static final String EXTRA_USE_FRONT_CAMERA = "easyCameraUseFront";

    public static final String RESULT_IMAGE_PATH = "extraResultCaptureImagePath";
    public static final String RESULT_VIDEO_PATH = "extraResultCaptureVideoPath";

    private static final int REQUEST_CAPTURE = 11;
    private static final String STATE_IMAGE = "imageFile";
    private static final String STATE_VIDEO = "videoFile";

    public interface OnDestroyListener {
        void onDestroyed();
    }

    private static boolean active;
    private static OnDestroyListener onDestroyListener;

    public static boolean isActive() {
        return active;
    }

    public static void setOnDestroyListener(OnDestroyListener listener) {
        onDestroyListener = listener;
    }

    private File imageFile;
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        if (savedInstanceState != null) {
            String image = savedInstanceState.getString(STATE_IMAGE);
            String video = savedInstanceState.getString(STATE_VIDEO);
            imageFile = image == null ? null : new File(image);
            videoFile = video == null ? null : new File(video);
            return;
        }
        Intent intent = getIntent();
        String type = intent.getStringExtra(EXTRA_CAPTURE_TYPE);
        String dirPath = intent.getStringExtra(EXTRA_STORED_DIR);
        File dir = dirPath == null ? getCacheDir() : new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        boolean front = intent.getBooleanExtra(EXTRA_USE_FRONT_CAMERA, false);
        long stamp = System.currentTimeMillis();
        Intent imageIntent = null;
        Intent videoIntent = null;
        if (!"VIDEO".equals(type)) {
            imageFile = new File(dir, "IMG_" + stamp + ".jpg");
            imageIntent = captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, imageFile, front);
        }
        if ("VIDEO".equals(type) || "ALL".equals(type)) {
            videoFile = new File(dir, "VIDEO_" + stamp + ".mp4");
            videoIntent = captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, videoFile, front);
            int maxDuration = intent.getIntExtra(EXTRA_MAX_DURATION, 0);
            if (maxDuration > 0) {
                videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Math.max(1, maxDuration / 1000));
            }
        }
        Intent launch;
        if (imageIntent != null && videoIntent != null) {
            launch = Intent.createChooser(imageIntent, null);
            launch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});
        } else {
            launch = imageIntent != null ? imageIntent : videoIntent;
        }
        try {
            startActivityForResult(launch, REQUEST_CAPTURE);
        } catch (Exception e) {
            // no camera app
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private Intent captureIntent(String action, File output, boolean front) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".easyphotos.fileprovider", output);
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (front) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageFile != null) outState.putString(STATE_IMAGE, imageFile.getAbsolutePath());
        if (videoFile != null) outState.putString(STATE_VIDEO, videoFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        Intent result = new Intent();
        boolean captured = false;
        if (resultCode == RESULT_OK) {
            if (isWritten(videoFile)) {
                result.putExtra(RESULT_VIDEO_PATH, videoFile.getAbsolutePath());
                captured = true;
            } else if (isWritten(imageFile)) {
                result.putExtra(RESULT_IMAGE_PATH, imageFile.getAbsolutePath());
                captured = true;
            }
        }
        deleteIfEmpty(imageFile);
        deleteIfEmpty(videoFile);
        setResult(captured ? RESULT_OK : RESULT_CANCELED, captured ? result : null);
        finish();
    }

    private static boolean isWritten(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    private static void deleteIfEmpty(File file) {
        if (file != null && file.exists() && file.length() == 0) {
            file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isChangingConfigurations()) {
            return;
        }
        active = false;
        OnDestroyListener listener = onDestroyListener;
        onDestroyListener = null;
        if (listener != null) {
            listener.onDestroyed();
        }
    }
}
