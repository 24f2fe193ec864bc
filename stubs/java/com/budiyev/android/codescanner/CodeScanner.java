// Device stand-in for the camera code scanner: with no camera here, startPreview decodes the barcode
// in the image file named by the JVM property codescanner.image, with zxing, on a worker thread.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CodeScanner {

    private DecodeCallback decodeCallback;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * Unlike the library, which decodes camera frames, this decodes the image file once and calls
     * back only if that succeeds; with no property or no callback it does nothing.
     */
    public void startPreview() {
        final String path = System.getProperty("codescanner.image");
        final DecodeCallback callback = decodeCallback;
        if (path == null || callback == null) {
            return;
        }
        new Thread(() -> {
            Result result = decode(new File(path));
            if (result != null) {
                callback.onDecoded(result);
            }
        }).start();
    }

    public void releaseResources() {
    }

    private static Result decode(File file) {
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(bitmap);
        } catch (IOException | ReaderException e) {
            return null;
        }
    }
}
