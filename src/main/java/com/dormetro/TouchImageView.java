/*
 * Shows a drawable through an image matrix that this view manages itself: fitImage scales the
 * image to fit inside the view and centres it whenever the drawable or the view size changes, and
 * it resets _fScale to 1. Pinch and double-tap gestures go through zoomBy, which keeps the running
 * scale between 1 and MAX_SCALE relative to that fitted size. One-finger drags translate the
 * matrix only while zoomed, and after every zoom or pan fixTranslation moves the image back into
 * place. canScrollHorizontally reads the mapped image bounds to tell a parent whether the image
 * can still pan that way.
 */
package com.dormetro;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view with pinch zoom, double-tap zoom and panning. A new image is fitted to the view.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Upper limit for _fScale, relative to the fitted size: at 4 the image is shown four times as
     * large as when fitted.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Mutated in place by every gesture and pushed to the view again with setImageMatrix after
     * each change.
     */
    private Matrix _matrix;
    /**
     * Zoom relative to the fitted image, so 1 means fitted rather than the drawable's pixel size;
     * fitImage and zoomBy keep it in step with the matrix.
     */
    private float _fScale = 1f;
    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _matrix = new Matrix();
        // ImageView applies setImageMatrix only under ScaleType.MATRIX, which all the zoom and pan
        // handling relies on.
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since its previous event, so zoomBy multiplies
                // it into the running scale.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float fDistX, float fDistY) {
                if (_fScale > 1f) {
                    // GestureDetector gives the distance as previous position minus current, so
                    // negating it makes the image follow the finger.
                    _matrix.postTranslate(-fDistX, -fDistY);
                    fixTranslation();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: a zoomed image goes back to fit, and a fitted one doubles
                // around the tapped point (_fScale 1 to 2).
                if (_fScale > 1f)
                    fitImage();
                else
                    zoomBy(2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the super constructor before the matrix exists.
        if (_matrix != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the image, which also drops any zoom.
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        _fScale = 1f;
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        // Picks the smaller ratio so the whole image fits: a 1080x1920 view and a 2000x1000
        // drawable give min(0.54, 1.92) = 0.54, an image 1080x540.
        float f = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        _matrix.setScale(f, f);
        // Continuing the example, the leftover space is split evenly: dx = 0 and dy = (1920 - 540)
        // / 2 = 690.
        _matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * f) / 2f, (getHeight() - d.getIntrinsicHeight() * f) / 2f);
        setImageMatrix(_matrix);
    }

    private void zoomBy(float fFactor, float fX, float fY) {
        // Clamps the target scale: 3.5 times 1.5 gives 5.25, kept at 4; zooming out below the fit
        // stops at 1.
        float fNew = Math.max(1f, Math.min(_fScale * fFactor, MAX_SCALE));
        // Scaling by the ratio of new to old scale keeps the fit already in the matrix, and the
        // focus point stays under the fingers; in the example the ratio is 4 / 3.5, about 1.143.
        _matrix.postScale(fNew / _fScale, fNew / _fScale, fX, fY);
        _fScale = fNew;
        // Scaling about an off-centre point can pull an edge inside the view, so the translation
        // is corrected afterwards.
        fixTranslation();
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        // Maps the drawable's intrinsic bounds through the matrix into view coordinates; with no
        // drawable the rectangle is empty at the origin.
        RectF rect = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        _matrix.mapRect(rect);
        return rect;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, else keeps its edges outside.
     */
    private void fixTranslation() {
        RectF rect = getImageRect();
        float fDx = 0, fDy = 0;
        // Example: an image 800 wide in a 1080 view with left at 50 gets fDx = 140 - 50 = 90, so
        // its left edge lands at 140.
        if (rect.width() <= getWidth()) fDx = (getWidth() - rect.width()) / 2f - rect.left;
        else if (rect.left > 0) fDx = -rect.left;
        else if (rect.right < getWidth()) fDx = getWidth() - rect.right;
        if (rect.height() <= getHeight()) fDy = (getHeight() - rect.height()) / 2f - rect.top;
        else if (rect.top > 0) fDy = -rect.top;
        else if (rect.bottom < getHeight()) fDy = getHeight() - rect.bottom;
        _matrix.postTranslate(fDx, fDy);
        setImageMatrix(_matrix);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // At the fitted scale the image never pans, so a parent pager is free to take the drag.
        if (_fScale <= 1f)
            return false;
        RectF rect = getImageRect();
        // The 1 px margin stops float rounding at an edge that has already been reached from being
        // read as room to pan.
        return direction < 0 ? rect.left < -1f : rect.right > getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a second finger is down, the parent is asked to stop intercepting, so a pinch is
        // not taken for a page swipe.
        if (event.getPointerCount() > 1 && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        _scaleDetector.onTouchEvent(event);
        // While a pinch is in progress, the gesture detector is not fed, so the pinch is not also
        // read as a pan or a double tap.
        if (!_scaleDetector.isInProgress())
            _gestureDetector.onTouchEvent(event);
        // Every event is consumed, so the rest of each gesture keeps reaching both detectors.
        return true;
    }
}
