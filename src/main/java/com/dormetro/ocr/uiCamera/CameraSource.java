/*
 * Runs a legacy camera, its preview and a Vision detector. start opens and configures the camera
 * through createCamera, starts the preview and launches a thread running runFrames. The camera's
 * preview callback hands filled buffers to that thread through _pendingData under _frameLock. The
 * thread passes each frame to the detector and gives the buffer back to the camera. stop ends the
 * thread before it releases the camera, and release does the same and then also releases the
 * detector.
 */
package com.dormetro.ocr.uiCamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a legacy camera, shows its preview on a SurfaceHolder and feeds every preview frame (NV21)
 * to a Vision detector on a frame thread. A frame that arrives while the detector is busy replaces
 * the waiting one, so the detector always gets the newest frame.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    private final Context _context;
    private final Detector<?> _detector;
    private int _nFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int _nRequestedWidth = 1024;
    private int _nRequestedHeight = 768;
    private float _fRequestedFps = 30.0f;
    private String _szFlashMode;
    private String _szFocusMode;

    /**
     * Guards _camera and the frame thread, so start, stop and doZoom never overlap.
     */
    private final Object _cameraLock = new Object();
    private Camera _camera;
    private Size _previewSize;
    private int _nRotation;
    private Thread _frameThread;
    /**
     * Guards _bActive and _pendingData, which the camera callback and the frame thread share;
     * waits and notifies on it wake the frame thread.
     */
    private final Object _frameLock = new Object();
    private boolean _bActive;
    /**
     * At most one frame waits here; a newer frame replaces it.
     */
    private byte[] _pendingData;
    private int _nFrameId;

    private CameraSource(Context context, Detector<?> detector) {
        _context = context;
        _detector = detector;
    }

    public static class Builder {
        /**
         * Each Builder wraps a single CameraSource, so build returns the same instance every time
         * it is called.
         */
        private final CameraSource _source;

        public Builder(Context context, Detector<?> detector) {
            _source = new CameraSource(context, detector);
        }

        // 0 is the back camera, 1 the front camera (Camera.CameraInfo.CAMERA_FACING_*).
        public Builder setFacing(int facing) {
            _source._nFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            _source._nRequestedWidth = width;
            _source._nRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            _source._fRequestedFps = fps;
            return this;
        }

        // null keeps the camera's default mode.
        public Builder setFlashMode(String mode) {
            _source._szFlashMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            _source._szFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return _source;
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (_cameraLock) {
            // A second start while running does nothing and keeps the current camera.
            if (_camera != null) return this;
            _camera = createCamera();
            try {
                _camera.setPreviewDisplay(holder);
                _camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // On failure the camera is released and cleared, so a later start can try again.
                _camera.release();
                _camera = null;
                throw e;
            }
            synchronized (_frameLock) {
                _bActive = true;
                // Drops any frame left from an earlier run before the new frame thread starts.
                _pendingData = null;
            }
            _frameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runFrames();
                }
            });
            _frameThread.start();
        }
        return this;
    }

    public void stop() {
        synchronized (_cameraLock) {
            synchronized (_frameLock) {
                // _bActive is cleared and the waiting thread woken before join; otherwise
                // runFrames would keep waiting and join would never return.
                _bActive = false;
                _frameLock.notifyAll();
            }
            if (_frameThread != null) {
                try {
                    _frameThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame thread interrupted on release.");
                }
                _frameThread = null;
            }
            // The camera is released only after the frame thread has ended, so that thread can no
            // longer return a buffer to a released camera.
            if (_camera != null) {
                _camera.stopPreview();
                _camera.setPreviewCallbackWithBuffer(null);
                _camera.release();
                _camera = null;
            }
        }
    }

    public void release() {
        stop();
        _detector.release();
    }

    public Size getPreviewSize() {
        return _previewSize;
    }

    public int getCameraFacing() {
        return _nFacing;
    }

    /**
     * Multiplies the zoom range by the pinch factor: 1.0 keeps the zoom, 1.5 adds half of the
     * camera's zoom range. Returns the zoom step that was set.
     */
    public int doZoom(float scale) {
        synchronized (_cameraLock) {
            if (_camera == null) return 0;
            Camera.Parameters parameters = _camera.getParameters();
            if (!parameters.isZoomSupported()) return 0;
            int nMax = parameters.getMaxZoom();
            // Example: max zoom 60, current 10, scale 1.5 gives 10 + 30 = 40; scale 0.5 gives -20,
            // which the next line clamps to 0.
            int nZoom = parameters.getZoom() + Math.round((scale - 1) * nMax);
            nZoom = Math.max(0, Math.min(nMax, nZoom));
            parameters.setZoom(nZoom);
            _camera.setParameters(parameters);
            return nZoom;
        }
    }

    private Camera createCamera() throws IOException {
        int nId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == _nFacing) {
                nId = i;
                break;
            }
        }
        // Unlike CameraHelper, there is no fallback to another camera: a missing facing fails the
        // start.
        if (nId == -1) throw new IOException("Could not find requested camera.");
        Camera camera;
        try {
            camera = Camera.open(nId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera.", e);
        }
        Camera.Parameters parameters = camera.getParameters();

        // The preview size and fps range closest to the requested ones.
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Distance is the sum of the width and height differences. Example: for 1024x768,
            // 1280x720 scores 256 + 48 = 304 and 800x600 scores 224 + 168 = 392, so 1280x720 wins.
            if (best == null || Math.abs(size.width - _nRequestedWidth) + Math.abs(size.height - _nRequestedHeight)
                    < Math.abs(best.width - _nRequestedWidth) + Math.abs(best.height - _nRequestedHeight))
                best = size;
        }
        parameters.setPreviewSize(best.width, best.height);
        _previewSize = new Size(best.width, best.height);
        // Fps ranges are given in thousandths of a frame per second: 30 fps becomes 30000, so the
        // range [30000, 30000] scores 0 and [15000, 30000] scores 15000.
        int nFps = (int) (_fRequestedFps * 1000);
        int[] bestFps = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (bestFps == null || Math.abs(nFps - range[0]) + Math.abs(nFps - range[1])
                    < Math.abs(nFps - bestFps[0]) + Math.abs(nFps - bestFps[1]))
                bestFps = range;
        }
        if (bestFps != null)
            parameters.setPreviewFpsRange(bestFps[0], bestFps[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Camera-to-display rotation as in Camera.setDisplayOrientation's documentation.
        int nDegrees = 0;
        switch (((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: nDegrees = 90; break;
            case Surface.ROTATION_180: nDegrees = 180; break;
            case Surface.ROTATION_270: nDegrees = 270; break;
        }
        int nAngle;
        int nDisplayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 degrees with the display unturned gives an
            // angle of 270 and a display angle of 90; a back camera at 90 gives 90 for both.
            nAngle = (info.orientation + nDegrees) % 360;
            nDisplayAngle = (360 - nAngle) % 360;
        } else {
            nAngle = (info.orientation - nDegrees + 360) % 360;
            nDisplayAngle = nAngle;
        }
        // The same angle, counted in quarter turns, tells the detector how frames are turned.
        _nRotation = nAngle / 90; // Frame.ROTATION_0 .. ROTATION_270
        camera.setDisplayOrientation(nDisplayAngle);
        parameters.setRotation(nAngle);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (_szFocusMode != null && focusModes != null && focusModes.contains(_szFocusMode))
            parameters.setFocusMode(_szFocusMode);
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (_szFlashMode != null && flashModes != null && flashModes.contains(_szFlashMode))
            parameters.setFlashMode(_szFlashMode);
        camera.setParameters(parameters);

        // NV21 uses 12 bits per pixel: 1280x720 needs 1382400 bytes, plus one.
        int nBufSize = best.width * best.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // Four buffers circulate between the camera, _pendingData and the frame thread; the camera
        // only delivers frames while it holds a free buffer.
        for (int i = 0; i < 4; i++)
            camera.addCallbackBuffer(new byte[nBufSize]);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (_frameLock) {
                    // A frame still waiting was never processed; its buffer goes back to the
                    // camera so buffers are not lost.
                    if (_pendingData != null)
                        camera.addCallbackBuffer(_pendingData);
                    _pendingData = data;
                    _frameLock.notifyAll();
                }
            }
        });
        return camera;
    }

    private void runFrames() {
        while (true) {
            byte[] data;
            Camera camera;
            synchronized (_frameLock) {
                while (_bActive && _pendingData == null) {
                    try {
                        _frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!_bActive) return;
                // The frame is taken under the lock but processed outside it, so the callback can
                // queue a newer frame while the detector works.
                data = _pendingData;
                _pendingData = null;
                camera = _camera;
            }
            try {
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), _previewSize.getWidth(), _previewSize.getHeight(), ImageFormat.NV21)
                        .setId(_nFrameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(_nRotation)
                        .build();
                _detector.receiveFrame(frame);
            } catch (Exception e) {
                Log.e(TAG, "Exception thrown from receiver.", e);
            } finally {
                // The buffer is returned in finally so that a detector exception does not take it
                // out of the rotation.
                if (camera != null)
                    camera.addCallbackBuffer(data);
            }
        }
    }
}
