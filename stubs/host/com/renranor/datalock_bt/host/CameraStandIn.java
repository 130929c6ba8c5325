package com.renranor.datalock_bt.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stand-in for the phone's camera, a device this machine lacks (registered for every run in
 * robolectric.properties, over Robolectric's ShadowCamera): the phone has one back camera, and
 * {@link #showQrCode} holds a QR code in front of it. The camera then delivers one preview frame
 * showing that code, in the preview size and NV21 format the app set, to the app's preview
 * callback on the main looper, as a camera does while its preview runs.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static final byte BLACK = 16, WHITE = (byte) 235, NO_COLOUR = (byte) 128;

    private static Camera opened;

    @Resetter
    public static void reset() {
        clearCameraInfo();
        opened = null;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    /** Holds a QR code of text in front of the open camera; nothing is seen while no preview runs. */
    public static void showQrCode(String text) {
        CameraStandIn camera = (opened == null) ? null : Shadow.extract(opened);
        if (camera == null || camera.isReleased() || !camera.isPreviewing()) {
            return;
        }
        Camera.Size size = opened.getParameters().getPreviewSize();
        byte[] frame = frame(text, size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (camera.isPreviewing()) {
                camera.invokePreviewCallback(frame);
            }
        });
    }

    /** An NV21 frame: the code black on white, as large as fits, centred; no colour. */
    private static byte[] frame(String text, int width, int height) {
        int side = Math.min(width, height);
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, WHITE);
        Arrays.fill(frame, width * height, frame.length, NO_COLOUR);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = BLACK;
                }
            }
        }
        return frame;
    }
}
