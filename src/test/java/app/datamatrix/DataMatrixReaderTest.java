/*
 * Tests the DataMatrixReader in this package against symbols encoded by ZXing's DataMatrixWriter
 * and drawn into an RGB pixel buffer. A written text must read back once with detection inside a
 * white margin and once with the PURE_BARCODE hint on a tight image. An all-white image must raise
 * NotFoundException.
 */
package app.datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import java.util.Collections;
import org.junit.Test;

public class DataMatrixReaderTest {

    /**
     * Draws each module as a scale by scale block of black pixels on a white square with the given
     * margin on every side. The side length uses only the width, so callers pass square matrices.
     * For example, a 20-wide matrix at scale 5 with margin 0 gives a 100 by 100 image.
     */
    private static BinaryBitmap bitmapOf(BitMatrix matrix, int scale, int margin) {
        int size = matrix.getWidth() * scale + 2 * margin;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < matrix.getHeight() * scale; y++) {
            for (int x = 0; x < matrix.getWidth() * scale; x++) {
                if (matrix.get(x / scale, y / scale)) {
                    pixels[(y + margin) * size + x + margin] = 0xFF000000;
                }
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void decodesWrittenSymbolWithAndWithoutPureHint() throws Exception {
        String text = "PAY-4711:voucher";
        // FORCE_SQUARE keeps the symbol square, which bitmapOf's single side length needs.
        BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE));

        // At scale 6 with a 24-pixel margin, the reader has to locate the symbol inside the image.
        Result detected = new DataMatrixReader().decode(bitmapOf(symbol, 6, 24));
        assertEquals(text, detected.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, detected.getBarcodeFormat());

        // At scale 4 with no margin, the symbol fills the image, matching the PURE_BARCODE hint.
        Result pure = new DataMatrixReader().decode(bitmapOf(symbol, 4, 0),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals(text, pure.getText());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoSymbol() throws Exception {
        // An empty 20 by 20 matrix at scale 5 gives a blank 100 by 100 image, in which no symbol
        // can be found.
        new DataMatrixReader().decode(bitmapOf(new BitMatrix(20, 20), 5, 0));
    }
}
