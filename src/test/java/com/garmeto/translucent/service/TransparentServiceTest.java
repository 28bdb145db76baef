/*
 * Drives TransparentService under Robolectric the way the wallpaper host would. It creates the
 * service, asks it for an engine, and hands the engine a fake surface holder. It then fires the
 * surface created, changed and destroyed events on every callback that engine registered.
 * Assertions reach the service's camera through the static TransparentService.existing and its
 * private mCamera field, and check orientation, preview state, release and preview size.
 * DeviceCamera replaces Robolectric's camera, so tests can make opening fail and parameter changes
 * during preview throw.
 */
package com.garmeto.translucent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.garmeto.translucent.mode.CameraWPA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/** Runs the wallpaper as the host does: service, engine, then the callbacks on the engine's holder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransparentServiceTest.DeviceCamera.class)
public class TransparentServiceTest {
    private TransparentService service;

    /** Robolectric's camera with two rules of a device's: busy while held elsewhere, no parameter change in preview. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static so the static open() can read it; setUp clears it because a static value outlives
         * each test.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Because this throws, a test that sees a new preview size shows the parameters were
            // set while preview was stopped.
            if (isPreviewing()) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    @Before
    public void setUp() {
        // existing is static and would carry the previous test's engine callback and camera into
        // this one.
        TransparentService.existing = null;
        DeviceCamera.busy = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing so the service has a back camera to find; the first
        // test checks that id 0 is the one opened.
        ShadowCamera.addCameraInfo(0, back);
        service = Robolectric.setupService(TransparentService.class);
    }

    private FakeSurfaceHolder startEngine() {
        FakeSurfaceHolder holder = new FakeSurfaceHolder();
        WallpaperService.Engine engine = service.onCreateEngine();
        // After onCreate the holder's callbacks include TransparentService.existing, which the
        // dispatch helpers below depend on.
        engine.onCreate(holder);
        return holder;
    }

    private static void created(FakeSurfaceHolder holder) {
        // Fires the event on every registered callback, as a real surface does, so a stale
        // engine's callback is reached too.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static void changed(FakeSurfaceHolder holder, int width, int height) {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, 0, width, height);
        }
    }

    private static void destroyed(FakeSurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    private static Camera camera() {
        // Null before any successful open, and after an open threw.
        return ReflectionHelpers.getField(TransparentService.existing, "mCamera");
    }

    private static ShadowCamera shadow(Camera camera) {
        return Shadow.extract(camera);
    }

    private static String previewSize(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    @Test
    public void showsTheBackCameraOnTheWallpaperSurface() {
        FakeSurfaceHolder holder = startEngine();
        assertTrue(holder.getCallbacks().contains(TransparentService.existing));

        created(holder);
        Camera camera = camera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadow(camera).getDisplayOrientation());
        assertSame(holder, shadow(camera).getPreviewDisplay());
        assertTrue(shadow(camera).isPreviewing());

        changed(holder, 400, 300);
        // 400x300 yields 320x240, the supported size that fits both bounds, and the preview is
        // running again after the parameter change.
        assertEquals("320x240", previewSize(camera));
        assertTrue(shadow(camera).isPreviewing());

        destroyed(holder);
        assertFalse(shadow(camera).isPreviewing());
        // Destroy both stops preview and releases the camera, so the next created event must open
        // a new Camera.
        assertTrue(shadow(camera).isReleased());

        created(holder);
        assertNotSame(camera, camera());
        assertTrue(shadow(camera()).isPreviewing());
    }

    @Test
    public void busyCameraIsOpenedWhenTheSurfaceComesBack() {
        FakeSurfaceHolder holder = startEngine();
        DeviceCamera.busy = true;
        created(holder);
        // mCamera stays null after open throws; recovery is checked only on a later created event.
        assertNull(camera());

        DeviceCamera.busy = false;
        destroyed(holder);
        created(holder);
        assertTrue(shadow(camera()).isPreviewing());
    }

    @Test
    public void newEngineTakesTheCameraOver() {
        FakeSurfaceHolder first = startEngine();
        CameraWPA firstCamera = TransparentService.existing;
        created(first);
        Camera firstOpened = camera();

        FakeSurfaceHolder second = startEngine();
        // Creating the second engine alone releases the first engine's camera, before any event
        // reaches the new holder.
        assertTrue(shadow(firstOpened).isReleased());
        assertNotSame(firstCamera, TransparentService.existing);
        assertTrue(second.getCallbacks().contains(TransparentService.existing));

        created(second);
        Camera secondOpened = camera();
        // The first holder's events arrive after the takeover; the second camera stays open and
        // previewing at 640x480 instead of being resized to 320x240.
        destroyed(first);
        changed(first, 400, 300);
        assertFalse(shadow(secondOpened).isReleased());
        assertTrue(shadow(secondOpened).isPreviewing());
        assertEquals("640x480", previewSize(secondOpened));
    }

    @Test
    public void previewSizeRules() {
        FakeSurfaceHolder holder = startEngine();
        // A change before the camera opens does nothing.
        changed(holder, 800, 600);
        assertNull(camera());

        created(holder);
        Camera camera = camera();
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        // Adds a wider option with a smaller area, so the area rule can be told apart from a width
        // rule.
        parameters.addSupportedPreviewSize(800, 360);
        // Largest area wins, not largest width: 640x480 (307200) over 800x360 (288000).
        changed(holder, 800, 600);
        assertEquals("640x480", previewSize(camera));

        // No supported size fits: the current one stays.
        changed(holder, 400, 300);
        // 100x100 fits no supported size, so the 320x240 chosen for 400x300 stays.
        changed(holder, 100, 100);
        assertEquals("320x240", previewSize(camera));
    }
}
