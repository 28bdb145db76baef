/*
 * Shows a live camera preview on a surface by reacting to the holder's lifecycle callbacks. The
 * constructor registers the object as the holder's callback. After that, surfaceCreated opens the
 * camera and starts a rotated preview, surfaceChanged restarts it at the largest supported size
 * that fits, and surfaceDestroyed releases it. The camera and the isPreviewRunning flag are shared
 * state. destroyExisting clears both and can be called from outside, and the next surfaceCreated
 * then reopens the camera.
 */
package com.garmeto.translucent.mode;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraWPA implements SurfaceHolder.Callback {
    private Context context;
    private Camera mCamera = null;
    private SurfaceHolder mHolder = null;
    /**
     * True from a successful startPreview until release; surfaceChanged reads it to decide whether
     * the preview must be stopped first.
     */
    private boolean isPreviewRunning;

    public CameraWPA(SurfaceHolder surfaceHolder, Context context) {
        this.context = context;
        this.mHolder = surfaceHolder;
        this.mHolder.addCallback(this);
        // Needed for camera preview on older devices.
        this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Reuses a camera already held, so a repeated surface creation does not open it a
            // second time.
            if (this.mCamera == null) {
                this.mCamera = Camera.open();
            }
            // Rotates the preview 90 degrees to suit a portrait screen.
            this.mCamera.setDisplayOrientation(90);
            this.mCamera.setPreviewDisplay(surfaceHolder);
            this.mCamera.startPreview();
            this.isPreviewRunning = true;
        } catch (IOException | RuntimeException e) {
            // A busy camera or a failed display leaves none held; the next surfaceCreated tries again.
            destroyExisting();
        }
    }

    public void destroyExisting() {
        if (this.mCamera != null) {
            this.mCamera.stopPreview();
            this.mCamera.setPreviewCallback(null);
            this.mCamera.release();
            this.mCamera = null;
        }
        // Reset even when no camera was held, so the flag never reports a preview without a
        // camera.
        this.isPreviewRunning = false;
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Does nothing when surfaceCreated failed to open the camera.
        if (this.mCamera != null) {
            if (this.isPreviewRunning) {
                this.mCamera.stopPreview();
            }
            Parameters parameters = this.mCamera.getParameters();
            Size bestPreviewSize = getBestPreviewSize(width, height, parameters);
            if (bestPreviewSize != null) {
                parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            }
            this.mCamera.setParameters(parameters);
            this.mCamera.startPreview();
            this.isPreviewRunning = true;
        }
    }

    // Largest supported preview size that fits within the given bounds, or null if none fits.
    private static Size getBestPreviewSize(int width, int height, Parameters parameters) {
        Size size = null;
        for (Size candidate : parameters.getSupportedPreviewSizes()) {
            if (candidate.width <= width && candidate.height <= height) {
                if (size == null) {
                    size = candidate;
                } else {
                    // Compares by pixel area. For a 720x1280 surface, 640x480 (307200) replaces
                    // 320x240 (76800), while 1920x1080 is skipped because its width exceeds 720.
                    if ((candidate.width * candidate.height) > (size.width * size.height)) {
                        size = candidate;
                    }
                }
            }
        }
        return size;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (this.mCamera != null) {
            destroyExisting();
        }
    }
}
