/*
 * Shows a Camera's live preview on a SurfaceView. The surface callbacks bind the camera to this
 * view's holder and start the preview once the surface has a size, then stop and release the
 * camera when the surface is destroyed.
 */
package org.elrilin.btbplibrary;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.holder = this.getHolder();
        this.holder.addCallback((SurfaceHolder.Callback) this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.d("Camera Preview","View width and height  " + getWidth() + "*" + getHeight());
        Log.d("Camera Preview","surfaceChanged started");
        if (this.holder.getSurface() == null) {
            return;
        } else {

            try {
                // Runs on every size change; errors are only logged, so a failed start leaves the
                // view blank with no other signal.
                this.camera.setPreviewDisplay(this.holder);
                camera.startPreview();
            } catch (Exception e) {
            Log.d("Camera Preview", "Error at surfaceChanged:  " + e.getMessage());
            }
            Log.d("Camera Preview", "Surface changed completed");
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder){
        Log.d("Camera Preview","surfaceCreated entered");
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder){
        try{
            camera.stopPreview();
            camera.setPreviewCallback((Camera.PreviewCallback) null);
            // This view owns the camera's release. Once the field is null, a later surfaceChanged
            // throws inside its try and is only logged.
            camera.release();
            camera = null;
        } catch (Exception e) {
            Log.d("Camera Preview","Error at surfaceDestroyed: " + e.getMessage());
        }
    }
}
