/*
 * Adds a message composer to the FeedFragment message feed: a text field, a send button and an
 * image button. An image is attached either by picking it through PickActivity (request 1762) or
 * by pasting a local file URI into the text field. submitMessage packs the card id, text and image
 * into a bundle, shows a progress dialog, disables send and passes the bundle to executeTask with
 * the poster set by setPoster. Subclasses must call setPoster before submitting, and enableSend
 * and dismissProgressDialog undo the submit state once posting finishes. The attachment survives
 * recreation through onSaveInstanceState and onCreateView.
 */
package app.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.synera.cards.shwepalin.R;
import com.synera.imagepickercropper.PickActivity;

import java.io.File;

import app.support.AppUtils;
import app.support.ImageAttachment;
import app.task.MessagePoster;

public class CardHomeFragment extends FeedFragment {
    /**
     * An attachment restored from saved state; it is cleared whenever tempImagePath is set, so an
     * image from the picker or a pasted path replaces it.
     */
    protected ImageAttachment attachedImage = null;
    /**
     * File path of an image picked or pasted in this session; while set, the message is valid even
     * with empty text.
     */
    protected String tempImagePath = null;
    public ImageButton addImageButton;
    public Uri imageUri;
    public ImageButton sendButton;
    private int thumbnailSize;
    public EditText commentText;
    /**
     * Non-null only while a submission's dialog exists; dismissProgressDialog clears it, so
     * repeated calls do nothing.
     */
    private ProgressDialog progressDialog;
    private MessagePoster poster;

    public void clearInput() {
        this.commentText.setText("");
        this.commentText.setText("");
        this.addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_camera, null));
        this.attachedImage = null;
        this.tempImagePath = null;
    }

    public void dismissProgressDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public void enableSend() {
        this.sendButton.setEnabled(true);
    }

    /**
     * Validity depends on the attachment. With attachedImage, its URI is sent. With only
     * tempImagePath, that path is sent. With neither, text of at least one character is required.
     * For example, empty text with tempImagePath "/x/a.jpg" passes and sends image "/x/a.jpg";
     * empty text and no image sends nothing.
     */
    protected void submitMessage() {
        Bundle localBundle = new Bundle();
        String text = this.commentText.getText().toString();
        localBundle.putString("card_id", this.cardId);
        localBundle.putString("msg", text);
        boolean valid;
        if (this.attachedImage == null) {
            if (this.tempImagePath == null) {
                valid = text != null && text.length() >= 1;
                localBundle.putString("image", null);
            } else {
                localBundle.putString("image", this.tempImagePath);
                valid = true;
            }
        } else {
            localBundle.putString("image", this.attachedImage.getUri());
            valid = true;
        }
        if (valid) {
            // If the dialog cannot be shown, the post still goes ahead. A BadTokenException is
            // only logged, and any other failure drops the dialog reference so
            // dismissProgressDialog will skip it.
            try {
                this.progressDialog = new ProgressDialog(getContext());
                this.progressDialog.setMessage(getString(R.string.posting_progress));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception ignored) {
                this.progressDialog = null;
            }
            // Send stays disabled until enableSend is called, which stops a double submission
            // while the poster runs.
            this.sendButton.setEnabled(false);
            this.executeTask(localBundle, this.poster);
        }
    }

    public void resetInputFields() {
        this.commentText.setText("");
        this.addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_camera, null));
        this.attachedImage = null;
        this.tempImagePath = null;
        InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected void setPoster(MessagePoster poster) {
        this.poster = poster;
    }

    /**
     * The request code 1762 must match the check in onActivityResult, or the picked image is
     * ignored.
     */
    protected void pickImage() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.startActivityForResult(new Intent(this.context, PickActivity.class), 1762);
    }

    @Override
    public void onActivityResult(int request, int response, Intent result) {
        super.onActivityResult(request, response, result);
        Log.d("mymy cardhome fragment activityresult", request + ";" + response);
        // After a successful pick with a URI, the thumbnail is loaded into the image button, the
        // path becomes tempImagePath, and any restored attachment is dropped. Send is enabled
        // whenever the result is OK.
        if (request == 1762) {
            if (response == Activity.RESULT_OK) {
                this.imageUri = result.getData();
                if (this.imageUri != null) {
                    File file = new File(this.imageUri.getPath());
                    Glide.with(this).load(file).into(this.addImageButton);
                    this.tempImagePath = this.imageUri.getPath();
                    this.attachedImage = null;
                }
                this.sendButton.setEnabled(true);
            } else {
                // On cancel or failure the image is cleared, and send stays enabled only if text
                // remains.
                this.sendButton.setEnabled(this.commentText.getText().toString().length() > 0);
                this.tempImagePath = null;
                this.addImageButton.setImageResource(R.drawable.ic_menu_camera);
                this.imageUri = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String uriString;
        Log.d("mymy cardhome oncreateview", "oncreateview");
        View localView = super.onCreateView(inflater, container, savedInstanceState);
        // Thumbnail edge is 38 dp converted to pixels; at density 2.0 it is 76 px.
        this.thumbnailSize = (int) (38.0F * this.density);
        this.commentText = localView.findViewById(R.id.msg_comment_text);
        this.sendButton = localView.findViewById(R.id.msg_send_button);
        this.addImageButton = localView.findViewById(R.id.msg_add_image);
        this.sendButton.setEnabled(this.commentText.getText().toString().length() > 0);
        this.commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = CardHomeFragment.this.commentText.getText().toString();
                ImageButton button = CardHomeFragment.this.sendButton;
                boolean valid = false;
                // Send is enabled by non-empty text or by a pending tempImagePath.
                if (CardHomeFragment.this.commentText.getText() != null && text.length() > 0 || CardHomeFragment.this.tempImagePath != null)
                    valid = true;
                button.setEnabled(valid);
                // A pasted local file URI is taken as an image attachment
                if (text.startsWith("file")) {
                    String path = text.replace("file:///", "/");
                    if ((new File(path)).exists()) {
                        CardHomeFragment.this.tempImagePath = path;
                        CardHomeFragment.this.addImageButton.setImageBitmap(ImageAttachment.createThumbnail(path, CardHomeFragment.this.thumbnailSize));
                        if (CardHomeFragment.this.attachedImage != null) {
                            // The file behind the earlier restored attachment is deleted before
                            // the reference is dropped.
                            AppUtils.deleteFile(CardHomeFragment.this.attachedImage.getPath());
                        }

                        CardHomeFragment.this.attachedImage = null;
                        CardHomeFragment.this.commentText.setText("");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        // The keys read here must match those written in onSaveInstanceState. If both images were
        // saved, the temp image is loaded last and its thumbnail replaces the restored bitmap.
        if (savedInstanceState != null) {
            uriString = savedInstanceState.getString("currentImageUri");
            Log.d("mymy save cardhome uri:", String.valueOf(uriString));
            if (uriString != null) {
                ImageAttachment localImageAttachment = new ImageAttachment(this.context, uriString);
                this.addImageButton.setImageBitmap(localImageAttachment.getBitmap());
                this.attachedImage = localImageAttachment;
            }
            this.tempImagePath = savedInstanceState.getString("currrentTempImage");
            if (this.tempImagePath != null) {
                File file = new File(this.tempImagePath);
                if (this.tempImagePath != null)
                    Glide.with(this).load(file).into(this.addImageButton);
            }
        } else {
            Log.d("mymy save cardhome save", "null");
        }
        Handler handler = new Handler();

        return localView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outStated) {
        Log.d("mymy cardhome onsave", "yo");
        String imageString;
        // The attachment key is always written, as null when there is none. The temp path key is
        // written only when set, and both read back as null on restore when absent.
        if (this.attachedImage != null) {
            imageString = this.attachedImage.toString();
            outStated.putString("currentImageUri", imageString);
            Log.d("mymy cardhome onsave1", imageString);
        } else {
            Log.d("mymy cardhome onsave1", "null");
            outStated.putString("currentImageUri", null);
        }
        if (this.tempImagePath != null) {
            Log.d("mymy cardhome onsave2", this.tempImagePath);
            outStated.putString("currrentTempImage", this.tempImagePath);
        } else {
            Log.d("mymy cardhome onsave2", "null");
        }
        super.onSaveInstanceState(outStated);
    }
}
