/*
 * Opens the system content picker for any image type and copies the chosen content into a new file
 * in the app's cache directory. The activity then finishes with exactly one result, a uri or a
 * cancel, whatever happened.
 */
package com.synera.imagepickercropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image and returns it as a file uri (data), so callers can read the picked
 * file's path. A cancelled pick returns RESULT_CANCELED.
 */
public class PickActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker starts only on the first create; after a recreation it is already open and
        // its result still arrives here, so starting it again would open a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The timestamp gives each pick its own file name; the .jpg suffix is fixed whatever
            // image type was picked.
            File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read stops returning bytes, so the image is never
                // held in memory whole.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            } catch (IOException e) {
                // A failed copy is reported as a cancel, so the caller never gets a uri to a
                // partly written file.
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
