package com.dormetro.ocr;

import android.util.SparseArray;

import com.dormetro.ocr.uiCamera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows each detected text block on the overlay and hands the texts, upper-cased and without
 * blanks (the form plates are matched in), to OcrCaptureActivity. More blocks than MAX_TEXT_COUNT
 * are reported as too many; a frame without text is not reported.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {
    private static final int MAX_TEXT_COUNT = 4;
    private final GraphicOverlay<OcrGraphic> _graphicOverlay;
    private OcrCaptureActivity _parent;

    public OcrDetectorProcessor(GraphicOverlay<OcrGraphic> overlay) {
        _graphicOverlay = overlay;
    }

    public void setParent(OcrCaptureActivity parent) {
        _parent = parent;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        _graphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        List<String> ocrList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            TextBlock item = items.valueAt(i);
            if (item == null || item.getValue() == null) continue;
            _graphicOverlay.add(new OcrGraphic(_graphicOverlay, item));
            String szText = item.getValue().replaceAll("\\s", "").toUpperCase(Locale.US);
            if (szText.length() > 0)
                ocrList.add(szText);
        }
        if (_parent == null || ocrList.size() == 0) return;
        if (ocrList.size() > MAX_TEXT_COUNT)
            _parent.TooManyText();
        else
            _parent.scannedOCRList(ocrList);
    }

    @Override
    public void release() {
        _graphicOverlay.clear();
    }
}
