/*
 * Decodes a barcode from one camera preview frame in YUV 4:2:0 layout and reports it through a
 * shared listener. scan first rotates the luma plane a quarter turn and decodes that. If no mapped
 * type with a non-empty value comes out, it decodes the frame as given. Detected ZXing formats are
 * translated to BarcodeType, whose display names BarcodeMatcher sends as the barcode type. A state
 * flag plus a lock keep one frame in decoding at a time, and the enabled flag lets callers pause
 * scanning.
 */
package com.veltabex.framework.arise.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeScanner {

    /**
     * Display names are what BarcodeMatcher posts as the type field; UNKNOWN stands for a missing
     * or unmapped format.
     */
    public static enum BarcodeType {
        QR_CODE("QR code"),
        EAN_13("EAN-13"),
        EAN_8("EAN-8"),
        UPC_A("UPC-A"),
        UPC_E("UPC-E"),
        CODE_128("Code128"),
        CODE_39("Code39"),
        CODE_93("Code93"),
        PDF_417("PDF417"),
        AZTEC("Aztec"),
        UNKNOWN("Unknown");

        private String mName;

        BarcodeType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * PROCESSING lasts from entering the lock in scan until the listener has been called for that
     * frame.
     */
    public static enum State {
        PROCESSING,
        IDLING
    }

    public interface OnCompleteListener {

        void onRecognize(BarcodeType barcodeType, String value);

        void onNoResult();
    }

    private static BarcodeScanner sScanner = new BarcodeScanner();

    private boolean mEnabled = true;
    private State mState = State.IDLING;
    /**
     * Replaced on each decode attempt, so no reader state carries over between frames or tries.
     */
    private MultiFormatReader mMultiFormatReader;
    private OnCompleteListener mOnCompleteListener;

    public static BarcodeScanner sharedScanner() {
        return sScanner;
    }

    private BarcodeScanner() {}

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    /**
     * Decodes on the calling thread and calls the listener once, onRecognize or onNoResult, before
     * returning for each frame that passes the first check.
     */
    public void scan(byte[] frame, int width, int height) {
        // A frame arriving while another is being decoded, or while disabled, is dropped rather
        // than queued; this flag read happens outside the lock.
        if (mState == State.PROCESSING || mEnabled == false) {
            return;
        }

        synchronized (this) {
            mState = State.PROCESSING;
            BarcodeType barcodeType = BarcodeType.UNKNOWN;
            String barcodeValue = null;

            // 1st try to scan the frame
            try {
                // A frame whose length does not match width and height makes this throw
                // IllegalArgumentException; it is only logged, and the second try then runs on the
                // raw frame.
                byte[] rotatedFrame = rotateCameraFrame(frame, width, height);
                // The rotated frame has its width and height swapped
                PlanarYUVLuminanceSource luminanceSource = new PlanarYUVLuminanceSource(rotatedFrame,
                        height, width, 0, 0, height, width, false);
                Result scanResult = scanLuminanceSource(luminanceSource);

                // A decoded format without a mapping becomes UNKNOWN and is treated as not found,
                // so the second try still runs.
                barcodeType = mapBarcodeType(scanResult.getBarcodeFormat());
                barcodeValue = scanResult.getText();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (NotFoundException e) {
                // Can not detect on the 1st try, never mind...
            } finally {
                // With a value already here, the rotated frame decoded; otherwise the frame is
                // decoded again as delivered.
                if (barcodeType == BarcodeType.UNKNOWN || barcodeValue == null
                        || barcodeValue.isEmpty()) {
                    // Still not found with the rotated image, continue with the 2nd try by
                    // scanning the un-rotated frame
                    try {
                        PlanarYUVLuminanceSource luminanceSource = new PlanarYUVLuminanceSource(frame,
                                width, height, 0, 0, width, height, false);

                        Result scanResult = scanLuminanceSource(luminanceSource);

                        barcodeType = mapBarcodeType(scanResult.getBarcodeFormat());
                        barcodeValue = scanResult.getText();
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    } catch (NotFoundException e) {
                        // Nothing found on the 2nd try either
                    } finally {
                        if (barcodeType == BarcodeType.UNKNOWN || barcodeValue == null
                                || barcodeValue.isEmpty() )  {
                            if (mOnCompleteListener != null) {
                                mOnCompleteListener.onNoResult();
                            }
                        } else {
                            if (mOnCompleteListener != null) {
                                mOnCompleteListener.onRecognize(barcodeType, barcodeValue);
                            }
                            mState = State.IDLING;
                            return;
                        }
                        mState = State.IDLING;
                    }
                } else {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onRecognize(barcodeType, barcodeValue);
                    }
                    mState = State.IDLING;
                    return;
                }
            }
        }
    }

    /**
     * Rotates the luma plane 90 degrees clockwise: pixel (x, y) lands in row x, column height - 1
     * - y of an image that is height wide. For a 640x480 frame, (0, 0) goes to index 479 and (639,
     * 479) to index 306720. Only the first width*height bytes are written; the chroma part stays
     * zero and is never read by the luminance source.
     */
    private byte[] rotateCameraFrame(byte[] data, int width, int height)
            throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("Cannot rotate camera: Invalid camera frame.");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("Cannot rotate camera: Invalid preview width.");
        }

        if (height <= 0) {
            throw new IllegalArgumentException("Cannot rotate camera: Invalid preview height.");
        }
        // The length must fit a 4:2:0 layout, e.g. 640x480 needs 640*480*3/2 = 460800 bytes.
        if (data.length != width * height * 3 / 2) {
            throw new IllegalArgumentException("Cannot rotate camera: Arguments not consistent.");
        }

        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotatedData;
    }

    private Result scanLuminanceSource(PlanarYUVLuminanceSource source)
            throws IllegalArgumentException, NotFoundException {
        if (source == null) {
            throw new IllegalArgumentException("Failed to scan the luminance source");
        }

        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        // With no hints set, decodeWithState tries the reader's default formats and throws
        // NotFoundException when none decodes.
        mMultiFormatReader = new MultiFormatReader();
        return mMultiFormatReader.decodeWithState(binaryBitmap);
    }

    /**
     * Null, and any format without a case below, give UNKNOWN.
     */
    private BarcodeType mapBarcodeType(BarcodeFormat format) {
        if (format == null) {
            return BarcodeType.UNKNOWN;
        }

        BarcodeType type = BarcodeType.UNKNOWN;
        switch (format) {
            case QR_CODE:
                type = BarcodeType.QR_CODE;
                break;
            case EAN_13:
                type = BarcodeType.EAN_13;
                break;
            case EAN_8:
                type = BarcodeType.EAN_8;
                break;
            case UPC_A:
                type = BarcodeType.UPC_A;
                break;
            case UPC_E:
                type = BarcodeType.UPC_E;
                break;
            case CODE_128:
                type = BarcodeType.CODE_128;
                break;
            case CODE_39:
                type = BarcodeType.CODE_39;
                break;
            case CODE_93:
                type = BarcodeType.CODE_93;
                break;
            case PDF_417:
                type = BarcodeType.PDF_417;
                break;
            case AZTEC:
                type = BarcodeType.AZTEC;
                break;
        }

        return type;
    }
}
