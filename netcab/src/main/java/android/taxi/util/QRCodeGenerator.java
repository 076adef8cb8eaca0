/*
 * Renders a string as a QR code bitmap with ZXing. The encoder's module matrix, scaled to the
 * requested size, is copied pixel by pixel into an ARGB bitmap, black for set modules and white
 * otherwise.
 */
package android.taxi.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeGenerator {

    public static Bitmap GenerateQRCode(final String input_value, final int width, final int height) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Both empty input and an encoder failure return null.
            if (input_value.length() > 0) {
                BitMatrix bitMatrix = writer.encode(input_value, BarcodeFormat.QR_CODE, width, height, null);

                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                return bmp;
            }
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
}
