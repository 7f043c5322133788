/*
 * Reads one QR code and returns it through setResult. The camera source is built only after camera
 * permission is granted, either at once or through the permission answer. onResume starts the
 * preview when a source exists, onPause stops it and onDestroy releases it. The detector calls
 * receiveDetections on its own thread, which sends the first code to the UI thread. finishWith is
 * the single exit, whether a code was scanned or typed.
 */
package com.synera.cards.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.utils.CameraSourcePreview;
import com.synera.cards.client.utils.GraphicOverlay;
import com.synera.cards.shwepalin.R;

import java.io.IOException;

import app.support.AppUtils;

/**
 * Scans a QR code with the camera and returns its content as "result"; a code typed instead is
 * returned as "code" (with an empty "result"). The title comes from "arg_title".
 */
public class QrScannerActivity extends AppCompatActivity implements Detector.Processor<Barcode> {

    private CameraSourcePreview preview;
    private GraphicOverlay<GraphicOverlay.Graphic> graphicOverlay;
    private CameraSource cameraSource;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        String title = getIntent().getStringExtra("arg_title");
        if (title != null) {
            setTitle(title);
        }
        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        input = findViewById(R.id.qr_input);
        findViewById(R.id.qr_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed code returns an empty "result" plus "code".
                finishWith("", input.getText().toString());
            }
        });
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }
    }

    // The answer comes back to onRequestPermissionsResult with request code 2.
    private void requestCameraPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When no explanation is due, the permission is requested at once; otherwise a persistent
        // Snackbar explains the need and its OK button asks.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }
        Snackbar.make(graphicOverlay, R.string.ask_qr_permission, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new QrScannerPermissionListener(this, this, permissions))
                .show();
    }

    private void createCameraSource() {
        // Only QR codes are detected, and this activity receives the results as the detector's
        // processor.
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(this);
        // Back camera with a requested 1600x1024 preview at 15 fps and autofocus; these are
        // requests and the source may pick the nearest it supports.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The source is null while permission is missing; a start failure releases it and sets it
        // to null, so later resumes skip it.
        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        preview.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 2 is handled here; other answers go to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            AppUtils.showMessage(getString(R.string.ask_qr_permission), this);
        }
    }

    /**
     * Called by the detector, on its own thread, with the codes found in a camera frame.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() > 0) {
            // Only the first code found in the frame is used.
            final String content = barcodes.valueAt(0).rawValue;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWith(content, null);
                }
            });
        }
    }

    @Override
    public void release() {
    }

    private void finishWith(String result, String code) {
        Intent data = new Intent();
        data.putExtra("result", result);
        // "code" is added only for a typed code, so a scan returns "result" alone.
        if (code != null) {
            data.putExtra("code", code);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
