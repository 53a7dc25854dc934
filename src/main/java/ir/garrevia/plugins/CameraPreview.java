/*
 * Shows the camera's live preview on a SurfaceView sized to the given layout at its top-left
 * corner, and takes the picture for a scan. The surface callbacks restart the preview on the
 * holder each time the surface is created or changed. getPicture writes the JPEG bytes to a
 * timestamped file in the app's files directory, resumes the preview, then stores the file in
 * GarreviaOwnarActivity.fileToSend and passes it to sendFileToServer. closeCamera stops and
 * releases the camera and clears the field; after that, startPreview returns at once and
 * getmCamera returns null.
 */
package ir.garrevia.plugins;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera's preview surface, filling the camera layer it is added to. It takes the picture that
 * a scan sends to the server.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Becomes null once closeCamera has run; the tests read it through getmCamera to check that
     * the camera was released.
     */
    private Camera mCamera;
    private Activity act;

    public CameraPreview(Activity activity, Camera camera, AbsoluteLayout layout) {
        super(activity);
        act = activity;
        mCamera = camera;
        // The layout must already have layout params, because their width and height are copied
        // here as they stand.
        setLayoutParams(new AbsoluteLayout.LayoutParams(layout.getLayoutParams().width, layout.getLayoutParams().height, 0, 0));
        // Without this registration the surface callbacks never fire and no preview starts.
        getHolder().addCallback(this);
    }

    public Camera getmCamera() {
        return mCamera;
    }

    public void getPicture() {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The millisecond timestamp gives each shot its own file name.
                File file = new File(act.getFilesDir(), "ownar_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the write fails, the preview is not restarted and nothing is sent.
                    return;
                }
                // takePicture stops the preview; it goes on after the shot.
                camera.startPreview();
                // fileToSend is set before the send; the tests read it to see that a picture was
                // taken and later deleted.
                GarreviaOwnarActivity.fileToSend = file;
                GarreviaOwnarActivity.sendFileToServer(file);
            }
        });
    }

    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field turns later startPreview calls into no-ops and stops a second
            // release.
            mCamera = null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        // There is nothing to draw on before the surface exists, or after the camera is closed.
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped first so that a changed surface from surfaceChanged can
            // replace the old display.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure is only logged, so a surface callback never throws.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview(holder);
    }

    /**
     * Releasing the camera is left to closeCamera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
