/*
 * Holds the SurfaceView that shows the camera preview and sizes it to the preview's aspect ratio.
 * start and surfaceCreated both call startIfReady, and whichever of them comes second starts the
 * camera. Once the camera has started, the overlay gets the turned preview size and the camera
 * facing, so its graphics line up with the surface.
 */
package com.dormetro.ocr.uiCamera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Hosts the camera preview surface. The camera source is started once both a start has been
 * requested and the surface exists, and the overlay (may be null) is then told the preview size.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView _surfaceView;
    private boolean _bStartRequested;
    private boolean _bSurfaceAvailable;
    private CameraSource _cameraSource;
    private GraphicOverlay _overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        _surfaceView = new SurfaceView(context);
        _surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                _bSurfaceAvailable = true;
                try {
                    // Errors are logged here because a SurfaceHolder callback cannot throw them.
                    startIfReady();
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                _bSurfaceAvailable = false;
            }
        });
        addView(_surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        _overlay = overlay;
        _cameraSource = cameraSource;
        _bStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (_cameraSource != null)
            _cameraSource.stop();
    }

    public void release() {
        if (_cameraSource != null) {
            _cameraSource.release();
            _cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (!_bStartRequested || !_bSurfaceAvailable || _cameraSource == null) return;
        _cameraSource.start(_surfaceView.getHolder());
        // The request is used up once the camera has started, so a later surfaceCreated, for
        // example after the surface has been destroyed and created again, does not start the
        // camera again.
        _bStartRequested = false;
        int[] wh = previewSize();
        if (_overlay != null && wh != null) {
            _overlay.setCameraInfo(wh[0], wh[1], _cameraSource.getCameraFacing());
            _overlay.clear();
        }
        requestLayout();
    }

    /**
     * The preview's width and height as the screen is turned; null before the camera has started.
     */
    private int[] previewSize() {
        Size size = _cameraSource == null ? null : _cameraSource.getPreviewSize();
        if (size == null) return null;
        // Example: a 1280x720 preview gives {720, 1280} in portrait and {1280, 720} in landscape.
        int nMin = Math.min(size.getWidth(), size.getHeight());
        int nMax = Math.max(size.getWidth(), size.getHeight());
        boolean bPortrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return bPortrait ? new int[]{nMin, nMax} : new int[]{nMax, nMin};
    }

    /**
     * The surface takes the full width and the height that keeps the preview's aspect ratio.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int nWidth = right - left;
        int nHeight = bottom - top;
        int[] wh = previewSize();
        if (wh != null)
            nHeight = (int) ((float) nWidth / wh[0] * wh[1]);
        _surfaceView.layout(0, 0, nWidth, nHeight);
    }
}
