/*
 * Draws one Vision text block over the camera preview: a white outline around the block and each
 * of its lines as text, all placed by the overlay's translate methods, which map frame coordinates
 * to view coordinates. The same mapped box is used for drawing and for hit-testing in contains.
 */
package com.dormetro.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormetro.ocr.uiCamera.GraphicOverlay;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

/**
 * One recognised text block drawn over the preview: its box and its lines.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {
    /**
     * Both paints are static: the first instance creates them and every later graphic shares them.
     */
    private static Paint sRectPaint;
    private static Paint sTextPaint;
    private final TextBlock _textBlock;

    public OcrGraphic(GraphicOverlay overlay, TextBlock text) {
        super(overlay);
        _textBlock = text;
        if (sRectPaint == null) {
            sRectPaint = new Paint();
            sRectPaint.setColor(Color.WHITE);
            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setStrokeWidth(4.0f);
        }
        if (sTextPaint == null) {
            sTextPaint = new Paint();
            sTextPaint.setColor(Color.WHITE);
            sTextPaint.setTextSize(54.0f);
        }
    }

    public TextBlock getTextBlock() {
        return _textBlock;
    }

    /**
     * With the front camera translateX mirrors x, so the mapped left edge can end up right of the
     * mapped right edge; sort swaps them back so contains still works. Example: view width 1000,
     * scale 1, box 100..300 maps to 900..700 and is sorted to 700..900.
     */
    private RectF getBox() {
        RectF rect = new RectF(_textBlock.getBoundingBox());
        rect.set(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
        rect.sort();
        return rect;
    }

    @Override
    public boolean contains(float x, float y) {
        return getBox().contains(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBox(), sRectPaint);
        for (Text line : _textBlock.getComponents()) {
            Rect box = line.getBoundingBox();
            // Each line's text is drawn with its baseline on the bottom of that line's box.
            canvas.drawText(line.getValue(), translateX(box.left), translateY(box.bottom), sTextPaint);
        }
    }
}
