package com.dormetro.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QRCode {

    /**
     * A black-on-white QR code, three quarters of the shorter screen side square.
     */
    public static Bitmap TextToImageEncode(Context context, String szText) throws WriterException {
        if (szText == null || szText.length() == 0)
            throw new WriterException("Empty QR code text");
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int nSize = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(szText, BarcodeFormat.QR_CODE, nSize, nSize, hints);

        int nWidth = matrix.getWidth();
        int nHeight = matrix.getHeight();
        int[] pixels = new int[nWidth * nHeight];
        for (int y = 0; y < nHeight; y++)
            for (int x = 0; x < nWidth; x++)
                pixels[y * nWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;

        Bitmap bm = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        bm.setPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
        return bm;
    }
}
