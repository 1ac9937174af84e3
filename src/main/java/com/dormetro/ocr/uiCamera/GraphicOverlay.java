/*
 * Keeps a list of graphics and draws them over the camera preview. Graphics are given in
 * preview-frame coordinates, and Graphic's scale and translate helpers map them to view
 * coordinates using the preview size and facing from setCameraInfo.
 */
package com.dormetro.ocr.uiCamera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview. Graphics are given in preview-frame coordinates and
 * mapped to view coordinates through scaleX/scaleY/translateX/translateY (mirrored for the front
 * camera). add and clear may be called from the detector's thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the graphics list and the preview size and facing.
     */
    private final Object _lock = new Object();
    private int _nPreviewWidth;
    private int _nPreviewHeight;
    private int _nFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private final List<T> _graphics = new ArrayList<>();

    public static abstract class Graphic {
        private final GraphicOverlay _overlay;

        public Graphic(GraphicOverlay overlay) {
            _overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        // x and y are view coordinates.
        public abstract boolean contains(float x, float y);

        public float scaleX(float horizontal) {
            // Until setCameraInfo gives a preview width, values pass through unscaled. Example:
            // view 1080 wide, preview 720 wide: x 100 becomes 150.
            return _overlay._nPreviewWidth == 0 ? horizontal : horizontal * _overlay.getWidth() / _overlay._nPreviewWidth;
        }

        public float scaleY(float vertical) {
            return _overlay._nPreviewHeight == 0 ? vertical : vertical * _overlay.getHeight() / _overlay._nPreviewHeight;
        }

        public float translateX(float x) {
            // Mirrors the front camera's image: in the example above, x 100 maps to 1080 - 150 =
            // 930.
            return _overlay._nFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? _overlay.getWidth() - scaleX(x) : scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (_lock) {
            _graphics.clear();
        }
        // postInvalidate rather than invalidate, because the detector calls clear and add off the
        // UI thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (_lock) {
            _graphics.add(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (_lock) {
            _nPreviewWidth = previewWidth;
            _nPreviewHeight = previewHeight;
            _nFacing = facing;
        }
        postInvalidate();
    }

    /**
     * Returns the graphic under a raw screen position, or null.
     */
    public T getGraphicAtLocation(float rawX, float rawY) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        synchronized (_lock) {
            for (T graphic : _graphics) {
                // Subtracting the view's screen position turns raw coordinates into view
                // coordinates; the first graphic added that matches is returned.
                if (graphic.contains(rawX - location[0], rawY - location[1]))
                    return graphic;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (_lock) {
            for (T graphic : _graphics)
                graphic.draw(canvas);
        }
    }
}
