/*
 * Serves a live wallpaper whose engines each show a camera preview through CameraWPA. When an
 * engine is created, it releases the previous engine's camera through the static existing field,
 * then builds its own and records it there.
 */
package com.garmeto.translucent.service;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.garmeto.translucent.mode.CameraWPA;

public class TransparentService extends WallpaperService {
    // Camera of the most recently created engine; released when a new engine takes over.
    public static CameraWPA existing = null;

    private class MyWallpaperEngine extends Engine {
        CameraWPA cameraWPA;

        private MyWallpaperEngine() {
        }

        public void onCreate(SurfaceHolder surfaceHolder) {
            // Keeps a repeated onCreate on this engine from building a second camera object.
            if (this.cameraWPA == null) {
                try {
                    if (TransparentService.existing != null) {
                        TransparentService.existing.destroyExisting();
                    }
                } catch (Exception e) {
                }
                this.cameraWPA =
                        new CameraWPA(surfaceHolder, TransparentService.this.getBaseContext());
                TransparentService.existing = this.cameraWPA;
            }
            super.onCreate(surfaceHolder);
        }
    }

    public void onCreate() {
        super.onCreate();
    }

    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
