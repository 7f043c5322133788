/*
 * Shows a camera preview in a ViewGroup that holds a single full-size SurfaceView. Starting the
 * CameraSource is deferred until two conditions meet: start() has requested it and the surface
 * callback has reported the surface created. startCameraIfReady is where these meet. It is called
 * from start, surfaceCreated and onLayout, so whichever of them comes last triggers the actual
 * start.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import java.io.IOException;

import com.google.android.gms.vision.CameraSource;

public class CameraSourcePreview extends ViewGroup {
    private Context context;
    private SurfaceView surfaceView;
    /**
     * Set by start() and cleared once the camera has really started, so later layouts or surface
     * recreations do not start it again.
     */
    private boolean startRequested;
    /**
     * Tracks the SurfaceView lifecycle. The camera can only be given the holder while this is
     * true.
     */
    private boolean surfaceReady;

    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;
        this.startRequested = false;
        this.surfaceReady = false;

        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(new SurfaceCallback());
        this.addView(this.surfaceView);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private void startCameraIfReady() throws IOException 
    {
        // If the surface is not ready yet, the request stays pending and the next surfaceCreated
        // or onLayout call retries it.
        if (this.startRequested && this.surfaceReady) {
            cameraSource.start(this.surfaceView.getHolder());
            this.startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback 
    {
        @Override
        public void surfaceCreated(SurfaceHolder surface) 
        {
            // The flag is set before the start attempt, so a start requested earlier goes ahead
            // right now. Exceptions are logged here because a surface callback cannot throw
            // IOException.
            surfaceReady = true;
            try {
                startCameraIfReady();
            } catch (SecurityException se) {
                Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) 
        {
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
        }
    }

    public void release()
    {
        // The field is cleared only if release() returns normally. If it throws, the reference is
        // kept.
        if(cameraSource != null){
            try {
                cameraSource.release();
                cameraSource = null;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void start(CameraSource cameraSource)
                    throws IOException 
    {
        // Passing null stops any running source and then clears the field, so start(null) acts as
        // stop-and-detach.
        if (cameraSource == null) {
            CameraSource orphan = this.cameraSource;
            if (orphan != null) {
                orphan.stop();
            }
        }
        this.cameraSource = cameraSource;

        if (cameraSource != null) {
            this.startRequested = true;
            this.startCameraIfReady();
        }
    }

    public void stop() 
    {
        CameraSource src = this.cameraSource;
        if (src != null) {
            src.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        if (this.cameraSource != null)
        {
            this.cameraSource.getPreviewSize();
        }

        int orientation = context.getResources().getConfiguration().orientation;
        switch(orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
        case Configuration.ORIENTATION_PORTRAIT:
            break;
        default:
            Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
        }

        // Every child is given the full bounds of this view. After layout the pending start is
        // retried, since the surface may have become ready during layout.
        int width = right - left;
        int height = bottom - top;
        for (int i=0; i<getChildCount() ; i++)
            getChildAt(i).layout(0, 0, width, height);
        try {
            this.startCameraIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }
}
