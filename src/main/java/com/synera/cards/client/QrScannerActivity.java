package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

/**
 * Reads a QR code or a typed code and returns it: the QR content as "result", a typed code as
 * "code" (with an empty "result"). The title comes from "arg_title".
 */
public class QrScannerActivity extends AppCompatActivity {

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        String title = getIntent().getStringExtra("arg_title");
        if (title != null) {
            setTitle(title);
        }
        input = findViewById(R.id.qr_input);
        findViewById(R.id.qr_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(input.getText().toString(), null);
            }
        });
        findViewById(R.id.qr_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("", input.getText().toString());
            }
        });
    }

    private void finishWith(String result, String code) {
        Intent data = new Intent();
        data.putExtra("result", result);
        if (code != null) {
            data.putExtra("code", code);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
