/*
 * Stand-in for the ZXing capture screen jim.h.common.android.lib.zxing.CaptureActivity (the VIN
 * scanner). The camera is a device, so the picture is taken from the image file named by the system
 * property "scanner.image" (e.g. -Dscanner.image=/path/vin.png). The code in it is decoded by ZXing
 * (com.google.zxing:core), looking only for the formats in the "SCAN_FORMATS" extra
 * (comma-separated BarcodeFormat names, e.g. "CODE_39,DATA_MATRIX").
 * Finishes with RESULT_OK and the text in the "SCAN_RESULT" extra, or with RESULT_CANCELED when no
 * picture is set, it cannot be read or no code is found in it.
 */
package jim.h.common.android.lib.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity {

    private static final String IMAGE_PROPERTY = "scanner.image"; /**Setting naming the image file used as the camera picture */
    private static final String SCAN_FORMATS = "SCAN_FORMATS";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String TAG = "CaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = scan(System.getProperty(IMAGE_PROPERTY), getIntent().getStringExtra(SCAN_FORMATS));
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
        }
        finish();
    }

    /**
     * @return the text of the first code of one of the formats found in the image, or null
     */
    private static String scan(String imagePath, String formats) {
        Bitmap picture = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (picture == null) {
            Log.e(TAG, "No picture to scan: " + imagePath);
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        List<BarcodeFormat> possibleFormats = new ArrayList<BarcodeFormat>();
        for (String format : formats.split(",")) {
            possibleFormats.add(BarcodeFormat.valueOf(format.trim()));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);

        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (NotFoundException e) {
            Log.e(TAG, "No code found in " + imagePath);
            return null;
        }
    }
}
