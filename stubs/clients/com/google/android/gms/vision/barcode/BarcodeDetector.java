// Stand-in for the Play services vision BarcodeDetector (detection service, not served here): finds QR codes in a
// camera frame with ZXing (com.google.zxing:core). Other formats are not supported.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Turns each frame into ZXing luminance data, decodes every QR code in it and returns their texts
 * as QR_CODE Barcodes indexed from 0.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private static final String TAG = "BarcodeDetector";

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // Unlike the Play services detector, which also reads formats such as EAN and Code 128,
        // this finds QR codes only.
        if (formats != Barcode.ALL_FORMATS && (formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        if (isBlank(pixels)) {
            Log.w(TAG, "frame has no pixel data");
            return found;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(image, hints);
            for (int i = 0; i < results.length; i++) {
                String text = results[i].getText();
                found.append(i, new Barcode(Barcode.QR_CODE, text, text));
            }
        } catch (NotFoundException e) {
            // no QR code in this frame
        } catch (RuntimeException e) {
            Log.w(TAG, "QR decoding failed: " + e);
        }
        Log.i(TAG, found.size() + " QR code(s) in frame");
        return found;
    }

    private static boolean isBlank(int[] pixels) {
        for (int p : pixels) {
            if (p != 0) {
                return false;
            }
        }
        return true;
    }
}
