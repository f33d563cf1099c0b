package app.datamatrix;

import java.util.List;
import java.util.Map;

import app.barcode.BarcodeFormat;
import app.barcode.BarcodeReader;
import app.barcode.BinaryBitmapSource;
import app.barcode.ChecksumException;
import app.barcode.DecodeHint;
import app.barcode.DecodeResult;
import app.barcode.DetectionException;
import app.barcode.ImagePoint;
import app.barcode.NotFoundException;
import app.barcode.ResultMetadataKey;

import app.barcode.common.BitMatrix;
import app.barcode.common.DecoderResult;
import app.barcode.common.DetectorResult;

import app.datamatrix.decoder.Decoder;

import app.datamatrix.detector.Detector;

/**
 * This implementation can detect and decode Data Matrix codes in an image.
 *
 */
public final class DataMatrixReader implements BarcodeReader {

  private static final ImagePoint[] NO_POINTS = new ImagePoint[0];

  private final Decoder decoder = new Decoder();
  
  /**
   * Locates and decodes a Data Matrix code in an image.
   * 
   * @return DecodeResult encapsulating results of decoding a Data Matrix Code
   * @throws DetectionException if no code can be located in a pure barcode image
   */
  @Override
  public DecodeResult decode(BinaryBitmapSource image, Map<DecodeHint,?> hints)
      throws ChecksumException, NotFoundException, DetectionException {
    DecoderResult decoderResult;
    ImagePoint[] points;
    // Only the presence of the PURE_BARCODE key matters; its value is ignored. The pure path skips
    // the detector, so no corner points are reported.
    if (hints != null && hints.containsKey(DecodeHint.PURE_BARCODE)) {
      BitMatrix bits = sampleModules(image.getBitMatrix());
      decoderResult = decoder.decode(bits);
      points = NO_POINTS;
    } else {
      DetectorResult detectorResult = new Detector(image.getBitMatrix()).detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }
    DecodeResult result = new DecodeResult(decoderResult.getText(),
                                                        decoderResult.getRawBytes(),
                                                        points,
                                                        BarcodeFormat.DATA_MATRIX);
    // Metadata is attached only when the decoder supplied it.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataKey.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getEcLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataKey.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }
  
  @Override
  public DecodeResult decode(BinaryBitmapSource image)
      throws ChecksumException, NotFoundException, DetectionException {
    // Null hints always take the detector path.
    return decode(image, null);
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it. This is a specialized method that works exceptionally fast in this special
   * case.
   */
  private static BitMatrix sampleModules(BitMatrix image) throws DetectionException {
    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw DetectionException.getInstance();
    }

    // A Data Matrix top row alternates black and white starting with black at the top-left corner,
    // so the first black run is one module wide.
    int moduleSize = measureModuleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Integer division drops partial modules. For example, left 10, right 109 and module size 5
    // give 100 / 5 = 20 columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    // This is zero when the inked area is narrower or shorter than one module.
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw DetectionException.getInstance();
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module. Just in case the image is a
    // little off, this will help recover.
    int nudge = moduleSize / 2;
    top += nudge;
    left += nudge;

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      // Each sample sits near a module centre. With top 10, module 5 and nudge 2, rows 12, 17, 22
      // and so on are sampled.
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  private static int measureModuleSize(int[] startPoint, BitMatrix image) throws DetectionException {
    // Walk around the topmost black line to infer module size
    int width = image.getWidth();
    int x = startPoint[0];
    int y = startPoint[1];
    // Walks right along the top row while pixels are on. Reaching the image edge means no white
    // module closed the run, so the size cannot be known.
    while (x < width && image.get(x, y)) {
      x++;
    }
    if (x == width) {
      throw DetectionException.getInstance();
    }

    int moduleSize = x - startPoint[0];
    if (moduleSize == 0) {
      throw DetectionException.getInstance();
    }
    return moduleSize;
  }

}
