/*
 * Shows a live camera preview in a SurfaceView placed inside scanner_view and runs a ZXing QR
 * decode on each preview frame on the thread that delivers it. The preview needs two things that
 * arrive in either order: a camera opened in onResume and a surface reported by surfaceCallback.
 * Both paths call startPreview, which only proceeds once both exist, so whichever comes second
 * starts it. The flags isSurfaceReady, isPreviewRunning and isResultDelivered are shared by the
 * lifecycle methods, the surface callback and the frame callback. onPause and onDestroy release
 * the camera, and the next onResume reopens it, until deliverResult ends the screen.
 */
package com.renranor.datalock_resources.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renranor.datalock_resources.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera screen that reads a QR code. The camera preview is shown in scanner_view and every
 * preview frame (NV21) is decoded with ZXing. The first code found is returned with RESULT_OK and
 * the extras "barcode_scan_result" (the text) and "barcode_type" (the format name, "QR_CODE").
 * Back, a missing CAMERA permission or a missing camera return RESULT_CANCELED without data.
 */
public class BarcodeScanActivity extends AppCompatActivity implements Camera.PreviewCallback {

    /**
     * The full class name is used as the log tag.
     */
    private static final String TAG = BarcodeScanActivity.class.getName();
    /**
     * DriveListTest reads the result through these same literal keys, so renaming the values
     * breaks those callers.
     */
    public static final String EXTRA_BARCODE_SCAN_RESULT = "barcode_scan_result";
    public static final String EXTRA_BARCODE_TYPE = "barcode_type";
    /**
     * Largest preview area chosen, so a frame still decodes quickly on the UI thread.
     */
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

    private Toolbar toolbar;
    private TextView tv_title;
    private FrameLayout scannerView;
    private SurfaceView surfaceView;
    /**
     * Null whenever no camera is held; every preview step checks it first, so a released camera is
     * never touched.
     */
    private Camera mCamera;
    /**
     * Id of the opened camera, used for its orientation.
     */
    private int cameraId;
    /**
     * Width and height of the frames in effect; they stay 0 until configureCamera reads a size,
     * and onPreviewFrame ignores frames while either is 0.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Written only by surfaceCallback; startPreview refuses to run while it is false.
     */
    private boolean isSurfaceReady;
    /**
     * Keeps startPreview and stopPreview from acting twice on the camera.
     */
    private boolean isPreviewRunning;
    /**
     * Once set, frames are ignored and onResume no longer opens the camera, so at most one result
     * is delivered.
     */
    private boolean isResultDelivered;
    /**
     * One reader reused for every frame; hints are set once in onCreate and it is reset after each
     * decode.
     */
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    /**
     * The surface may be created before or after onResume opens the camera; calling startPreview
     * from here covers the case where the camera was ready first.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceReady = true;
            startPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isSurfaceReady = false;
            // Without a surface the preview cannot keep drawing, so it is stopped; a later
            // surfaceCreated starts it again.
            stopPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);
        // Limiting POSSIBLE_FORMATS to QR_CODE keeps the reader from trying the other formats on
        // every frame.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        multiFormatReader.setHints(hints);
        setComponents();
        // Finishing without setResult leaves the default RESULT_CANCELED; onResume checks
        // isFinishing, so no camera is opened after this.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AppLog.e(TAG, "Camera permission not granted");
            Toast.makeText(this, R.string.Camera_Not_Authorized, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setComponents() {
        toolbar = findViewById(R.id.toolbar);
        tv_title = toolbar.findViewById(R.id.tv_title);
        scannerView = findViewById(R.id.scanner_view);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tv_title.setText(R.string.Scan_Barcode);
        // The SurfaceView is made in code and gets its callback before it is added to scannerView,
        // so surfaceCreated is not missed.
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(surfaceCallback);
        scannerView.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a result the screen is already finishing, so the camera is not reopened.
        if (isFinishing() || isResultDelivered) {
            return;
        }
        if (!openCamera()) {
            Toast.makeText(this, R.string.No_Camera_Available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        startPreview();
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the camera for other apps while this screen is in
        // the background.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // releaseCamera returns at once when onPause already released the camera, so the second
        // call does nothing.
        releaseCamera();
        super.onDestroy();
    }

    /**
     * Opens the back camera (or the first camera when there is none), sets an NV21 preview size
     * from its parameters and installs the preview callback. Returns false when no camera could
     * be opened.
     */
    private boolean openCamera() {
        // Repeated calls keep the camera already open.
        if (mCamera != null) {
            return true;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is none.
            mCamera = Camera.open();
            // findBackCameraId gives 0 when no back camera is found, which matches the fallback
            // below.
            cameraId = findBackCameraId();
            // Camera.open() gave null, so the first camera of any facing is tried.
            if (mCamera == null && Camera.getNumberOfCameras() > 0) {
                mCamera = Camera.open(0);
                cameraId = 0;
            }
        } catch (RuntimeException e) {
            AppLog.e(TAG, "Camera.open failed: " + e);
            // A failed open, e.g. with the camera held elsewhere, leaves mCamera null so the
            // method returns false.
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        // Size and format are set before the callback is installed, so previewWidth and
        // previewHeight describe the first frame delivered.
        configureCamera();
        setDisplayOrientation();
        mCamera.setPreviewCallback(this);
        return true;
    }

    private void configureCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            // Continuous focus is preferred, auto is the fallback, and with neither the camera
            // keeps its own focus mode.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            // The error is only logged; the size re-read below reflects whatever the camera kept.
            AppLog.e(TAG, "setParameters failed: " + e);
        }
        // The size actually in effect decides how frames are read.
        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        if (previewSize != null) {
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
        } else if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
        AppLog.d(TAG, "Preview size : " + previewWidth + "x" + previewHeight);
    }

    /**
     * The largest supported size within MAX_PREVIEW_PIXELS, or the current size when none fits.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        // Example: with 1920x1080 (2,073,600 pixels, over the limit), 1280x720 (921,600, exactly
        // the limit) and 640x480 (307,200), the result is 1280x720; on equal areas the first
        // listed wins, since the comparison is strict.
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best != null ? best : parameters.getPreviewSize();
    }

    /**
     * Index of the first back-facing camera, or 0 when none is found or the query fails.
     */
    private int findBackCameraId() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        } catch (RuntimeException e) {
            AppLog.e(TAG, "getCameraInfo failed: " + e);
        }
        return 0;
    }

    private void setDisplayOrientation() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees;
            // Converts the display rotation constant into degrees for the formula below.
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras are mirrored, so the sum is negated. Example: sensor 270 and
                // display 0 give (360 - 270) % 360 = 90.
                result = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                // Example: a back sensor at 90 on a display rotated 90 gives (90 - 90 + 360) % 360
                // = 0; the +360 keeps the value from going negative.
                result = (info.orientation - degrees + 360) % 360;
            }
            mCamera.setDisplayOrientation(result);
        } catch (RuntimeException e) {
            AppLog.e(TAG, "setDisplayOrientation failed: " + e);
        }
    }

    private void startPreview() {
        // The camera, a ready surface and a stopped preview are all required.
        if (mCamera == null || !isSurfaceReady || isPreviewRunning) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(surfaceView.getHolder());
            mCamera.startPreview();
            // The flag is set only after startPreview succeeds, so after a failure a later
            // surfaceCreated or onResume tries again.
            isPreviewRunning = true;
        } catch (IOException | RuntimeException e) {
            AppLog.e(TAG, "startPreview failed: " + e);
        }
    }

    private void stopPreview() {
        if (mCamera == null || !isPreviewRunning) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            AppLog.e(TAG, "stopPreview failed: " + e);
        }
        // The flag is cleared even when stopPreview throws, so a later startPreview is not
        // blocked.
        isPreviewRunning = false;
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is removed before stopping so no frame reaches onPreviewFrame while the
        // camera is torn down.
        mCamera.setPreviewCallback(null);
        stopPreview();
        mCamera.release();
        // Clearing the field lets the next openCamera open the camera again.
        mCamera = null;
    }

    /**
     * Decodes one NV21 frame on the calling thread; the first QR code found ends the screen.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The check asks for at least width*height bytes, the luminance plane; e.g. 1280x720 needs
        // 921,600 bytes. Frames left in the queue after a result are dropped here.
        if (isResultDelivered || data == null || previewWidth <= 0 || previewHeight <= 0
                || data.length < previewWidth * previewHeight) {
            return;
        }
        Result result = null;
        try {
            // Only the luminance plane is read, over the whole frame with no crop and no
            // horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                    0, 0, previewWidth, previewHeight, false);
            result = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame.
        } finally {
            // Reset runs after every attempt, found or not, so no state from one frame carries
            // into the next.
            multiFormatReader.reset();
        }
        if (result != null && result.getText() != null) {
            deliverResult(result);
        }
    }

    private void deliverResult(Result result) {
        // Set first so a frame already queued returns at the guard in onPreviewFrame.
        isResultDelivered = true;
        AppLog.e(TAG, "Scanned : " + result.getBarcodeFormat().name());
        // No more frames are needed; onPause releases the camera.
        if (mCamera != null) {
            // Only the frame callback and the preview are stopped here; the camera itself is
            // released in onPause.
            mCamera.setPreviewCallback(null);
        }
        stopPreview();
        Intent data = new Intent();
        data.putExtra(EXTRA_BARCODE_SCAN_RESULT, result.getText());
        data.putExtra(EXTRA_BARCODE_TYPE, result.getBarcodeFormat().name());
        // RESULT_OK with the text and the format name is the only successful outcome of this
        // screen.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
