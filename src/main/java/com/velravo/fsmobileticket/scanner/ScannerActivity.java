/*
 * Shows a full-screen camera preview and runs ZXing on every preview frame until one yields a QR
 * code, then returns its text to the caller. onResume opens and sets up the back camera, and the
 * surface callbacks record whether the drawing surface exists. The preview needs both, so it is
 * started by whichever of onResume and surfaceCreated comes second. finishWithResult ends the
 * activity at most once and releases the camera first. onPause and onDestroy also release the
 * camera, so it is never held while the activity is in the background.
 */
package com.velravo.fsmobileticket.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velravo.fsmobileticket.common.MeerueLog;

import java.io.IOException;
import java.util.List;

/**
 * Full-screen camera preview that reads one QR code.
 * Results: RESULT_OK with the text in the "result" extra, RESULT_CANCELED on back,
 * {@link #RESULT_CAMERA_ERROR} when the camera cannot be opened.
 */
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "##" + ScannerActivity.class.getSimpleName();

    /**
     * Intent extra key under which RESULT_OK carries the decoded QR text.
     */
    public static final String EXTRA_RESULT = "result";
    /** The camera could not be opened (missing, busy or no permission). */
    public static final int RESULT_CAMERA_ERROR = 256;

    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * Frame dimensions used to read the NV21 bytes; set in onResume, or read on the first frame if
     * setup threw before that.
     */
    private Camera.Size mPreviewSize;
    /**
     * True between surfaceCreated and surfaceDestroyed; tells onResume whether the preview can
     * start now or must wait for surfaceCreated.
     */
    private boolean mSurfaceReady = false;
    /**
     * Set once a result is chosen; afterwards onResume and onPreviewFrame do nothing, so a second
     * decode or a late error cannot call setResult and finish again.
     */
    private boolean mFinished = false;
    /**
     * One reader serves every frame; decode resets it after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        // The callbacks keep mSurfaceReady in step with the surface's life.
        mSurfaceView.getHolder().addCallback(this);
        setContentView(mSurfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An activity that has already finished, for example after a camera error, must not reopen
        // the camera.
        if (mFinished) return;

        try {
            // Opens the first back-facing camera; throws RuntimeException when the camera is busy
            // or access is refused.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            MeerueLog.e(TAG, "Camera.open() failed : " + e.getMessage());
            mCamera = null;
        }
        // Camera.open() gives null when the device has no back-facing camera.
        if (mCamera == null) {
            finishWithResult(RESULT_CAMERA_ERROR, null);
            return;
        }

        // Setup failures are only logged: the camera stays open and the preview is still attempted
        // with the parameters it already has.
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // The focus mode is set only when listed as supported, since setParameters rejects
            // unsupported values.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            // Read back from the camera after setParameters, so the size is the one the frames
            // will have.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // This rotates only what is shown on screen; the frame bytes stay in sensor
                // orientation, so decode uses the preview size unrotated.
                mCamera.setDisplayOrientation(90);
            }
        } catch (RuntimeException e) {
            MeerueLog.e(TAG, "camera setup failed : " + e.getMessage());
        }
        // Registered before startPreview so the first frames are delivered.
        mCamera.setPreviewCallback(this);
        // If the surface is not there yet, surfaceCreated starts the preview once it appears.
        if (mSurfaceReady) {
            startPreview(mSurfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        // Released on every pause and reopened in onResume, so other apps can use the camera
        // meanwhile.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with no data, through the same path that releases the
        // camera.
        finishWithResult(RESULT_CANCELED, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview here only when onResume has already opened the camera.
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    /**
     * Size changes are ignored; the preview keeps the size the camera was configured with.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display target is gone, so the preview stops; the camera stays open until onPause.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /** Called on the main thread for every preview frame, in NV21. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFinished || data == null || camera == null) return;

        // Null only when setup in onResume threw before the size was read.
        if (mPreviewSize == null) {
            mPreviewSize = camera.getParameters().getPreviewSize();
        }
        // A null result means no code in this frame, and scanning goes on with the next frame.
        String text = decode(data, mPreviewSize.width, mPreviewSize.height);
        if (text != null) {
            MeerueLog.d(TAG, "QR : " + text);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT, text);
            finishWithResult(RESULT_OK, intent);
        }
    }

    /**
     * @return the QR code text in an NV21 frame, or null when none is found
     */
    private String decode(byte[] data, int width, int height) {
        // The Y plane alone, the first width * height bytes, is the luminance.
        if (width <= 0 || height <= 0 || data.length < width * height) return null;

        // The crop is the whole frame, unmirrored: for 640x480 it reads bytes 0 to 307199, the Y
        // plane, and ignores the chroma bytes after it.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // ReaderException covers "no code found" as well as codes that fail their checksum or
            // format checks.
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs on success and on failure, so no state carries over between frames.
            mReader.reset();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            MeerueLog.e(TAG, "startPreview() failed : " + e.getMessage());
            finishWithResult(RESULT_CAMERA_ERROR, null);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stop and release, so no frame reaches onPreviewFrame
            // for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling makes repeated calls from onPause, onDestroy and finishWithResult harmless.
            mCamera = null;
        }
    }

    private void finishWithResult(int resultCode, Intent data) {
        if (mFinished) return;
        mFinished = true;
        // The camera is freed at once rather than waiting for onPause.
        releaseCamera();
        setResult(resultCode, data);
        finish();
    }
}
