package com.dormetro.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.dormetro.camera.CameraVideoActivity;

/**
 * Camera preview that turns a pinch into a scale between 1 and the max scale and passes it to
 * CameraVideoActivity.zoom; the camera zooms the preview itself. Focus is redone after a pinch.
 * A plain tap goes to the click listener.
 */
public class ZoomableTextureView extends TextureView {
    public CameraVideoActivity _cameraVideoActivity;
    private float _fScale = 1f;
    private float _fMaxScale = 1f;
    private final ScaleGestureDetector _scaleDetector;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                _fScale = Math.max(1f, Math.min(_fScale * detector.getScaleFactor(), _fMaxScale));
                if (_cameraVideoActivity != null)
                    _cameraVideoActivity.zoom(_fScale);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (_cameraVideoActivity != null)
                    _cameraVideoActivity.doFocus();
            }
        });
    }

    public void setMaxScale(float fMaxScale) {
        _fMaxScale = fMaxScale;
        if (_fScale > fMaxScale)
            _fScale = fMaxScale;
    }

    /**
     * The current preview frame, which already shows the camera zoom.
     */
    public Bitmap getZoomedBitmap() {
        return getBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 || _scaleDetector.isInProgress()) {
            // A pinch is not a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
