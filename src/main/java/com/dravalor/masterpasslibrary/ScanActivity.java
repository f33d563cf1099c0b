/*
 * Opens the ZXing QR scanner as soon as the screen is created and forwards any decoded text to
 * QueryActivity as the "code" extra, with "method" set to "SCAN". onActivityResult finishes the
 * activity for every result, so a cancelled or empty scan also closes the screen. retyScan is a
 * view click handler that restarts the scanner.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.core.AppHelper;

public class ScanActivity extends AppCompatActivity {

    private void startScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class); // set the custom activity
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt("Scan a QR Code\nUse volume up and down for flashlight");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The event is logged for every returned result, before checking whether anything was
        // decoded.
        AppHelper.logEvent(this, getString(R.string.firebase_event_Scan_Successful), null);

        // parseActivityResult returns null for request codes the integrator did not start, and
        // getContents() is null when the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            if (contents != null) {
                Intent qryIntent = new Intent(this, QueryActivity.class);
                qryIntent.putExtra("code", contents);
                qryIntent.putExtra("method", "SCAN");
                startActivity(qryIntent);
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        startScanner();
    }

    public void retyScan(View view) {
        startScanner();
    }
}
