/*
 * Capture activity subclass from the barcode scanner library, adding no behavior.
 */
package com.dravalor.masterpasslibrary;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
