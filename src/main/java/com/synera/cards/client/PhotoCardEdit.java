/*
 * Edits a photo card's name, photo order and photo size, then writes the result through
 * CardProvider. onCreate loads the name and the photos ordered by img_order into a PhotoAdapter,
 * which keeps the list as opened for reset and for cleanup. Picked photos are first copied into
 * app storage. Drag and swipe gestures change the same list through PhotoDragItem. Confirming
 * rewrites every image row of the card from that list and scales each photo to photoSize. The
 * static editingCardId marks the open card from onCreate until onDestroy or confirm.
 */
package com.synera.cards.client;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.DragAndSwipeListView;
import com.synera.cards.shwepalin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.AppUtils;
import app.support.ImageLoader;

/**
 * Edits the photo card "card_id": its name and its photos (picked from the device, dragged into
 * order, swiped away), kept at the chosen size. Confirming stores them as a draft (status D) that
 * the next sync uploads; a card left without photos is removed, and the result then says "finish".
 */
public class PhotoCardEdit extends AppCompatActivity {
    private static final int PICK_PHOTO = 1;
    /**
     * Shared by all instances: the last onCreate sets it, and it is cleared only by confirm or by
     * the onDestroy of the activity that still owns it.
     */
    private static String editingCardId;
    String cardId;
    String cardName;
    EditText nameInput;
    DragAndSwipeListView photoList;
    PhotoAdapter photoAdapter;
    OptionAdapter optionAdapter;
    /**
     * Long-side limit in pixels, parsed from the chosen option's value; scaled() compares each
     * photo against it.
     */
    int photoSize;

    /** The photo card open in this screen, which a sync leaves alone; null when none is. */
    public static String getEditingCardId() {
        return editingCardId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photocard_edit);
        cardId = getIntent().getStringExtra("card_id");
        editingCardId = cardId;

        // A card whose row has no name, or has no row, keeps the untitled default.
        cardName = getString(R.string.activity_photocard_edit_untitled_card_name);
        Cursor card = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id = ?", new String[]{cardId}, null);
        if (card.moveToFirst() && card.getString(0) != null) {
            cardName = card.getString(0);
        }
        card.close();
        List<String> photos = new ArrayList<>();
        // Rows come back ordered by img_order, so the adapter starts with the photos in their
        // saved order.
        Cursor images = getContentResolver().query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"},
                "card_id = ?", new String[]{cardId}, "img_order asc");
        while (images.moveToNext()) {
            photos.add(images.getString(0));
        }
        images.close();

        nameInput = findViewById(R.id.photocard_name);
        nameInput.setText(cardName);
        // The adapter keeps this list as its working list and takes its own copy as the original,
        // so later edits leave the original intact.
        photoAdapter = new PhotoAdapter(this, photos);
        photoList = findViewById(R.id.photocard_photos);
        photoList.setAdapter(photoAdapter);
        photoList.setDragItemFactory(new PhotoCardEditItemFactory(this));
        optionAdapter = new OptionAdapter(this, getResources().getStringArray(R.array.photocard_size_names),
                getResources().getStringArray(R.array.photocard_size_values));
        Spinner optionSpinner = findViewById(R.id.photocard_option);
        optionSpinner.setAdapter(optionAdapter);
        optionSpinner.setOnItemSelectedListener(new PhotoCardEditItemSelectedListener(this));
        // photoSize is set from the first option right away, so it has a value before any spinner
        // callback.
        selectOption(optionAdapter.getItem(0), optionAdapter.getValue(0));

        findViewById(R.id.photocard_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that returns image content can answer; the result arrives in
                // onActivityResult with PICK_PHOTO.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        findViewById(R.id.photocard_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PhotoCardEdit.this).setMessage(R.string.photocard_reset_message)
                        .setPositiveButton(R.string.ok, new PhotoCardEditResetListener(PhotoCardEdit.this))
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
        findViewById(R.id.photocard_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PhotoCardEdit.this).setMessage(R.string.photocard_confirm_message)
                        .setPositiveButton(R.string.ok, new PhotoCardEditConfirmListener(PhotoCardEdit.this))
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the marker only while it still names this card, so a newer edit screen that has
        // taken it over keeps its mark.
        if (cardId != null && cardId.equals(editingCardId)) {
            editingCardId = null;
        }
        super.onDestroy();
    }

    /** The photos are kept at most size pixels on their long side. */
    void selectOption(String tag, String size) {
        // The value must be a decimal integer; anything else throws NumberFormatException.
        photoSize = Integer.parseInt(size);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The copy goes under files/photos, named with the card id and the current
            // millisecond, for example "TMP5-1700000000000".
            File photo = new File(new File(getFilesDir(), "photos"), cardId + "-" + System.currentTimeMillis());
            photo.getParentFile().mkdirs();
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, so the loop stops there.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The path joins the list only after the whole copy succeeded; an IOException
                // shows a toast instead.
                photoAdapter.add(photo.getAbsolutePath());
            } catch (IOException e) {
                AppUtils.showToast(getString(R.string.photocard_photo_error), this);
            }
        }
    }

    /**
     * Stores the name and the photos, in their order, as the card's draft; photos larger than the
     * chosen size are scaled down. Without photos the card is removed.
     */
    static void confirmChanges(PhotoCardEdit activity) {
        ContentResolver resolver = activity.getContentResolver();
        String cardId = activity.cardId;
        // All image rows of the card are removed first, so the loop below rebuilds them exactly
        // from the current list.
        resolver.delete(CardProvider.IMAGES_REAL_URI, "card_id = ?", new String[]{cardId});
        boolean removed = activity.photoAdapter.photos.isEmpty();
        // A card without photos whose id starts with "TMP" is deleted outright here; other cards
        // go down the draft path, even with no photos.
        if (removed && cardId.startsWith("TMP")) {
            resolver.delete(CardProvider.CARDS_URI, "card_id = ?", new String[]{cardId});
        } else {
            // A card of the server left without photos is removed there by the next sync.
            ContentValues card = new ContentValues();
            card.put("name", activity.nameInput.getText().toString());
            card.put("status", "D");
            // Timestamp in seconds, not milliseconds.
            card.put("changed", System.currentTimeMillis() / 1000);
            resolver.update(CardProvider.CARDS_URI, card, "card_id = ?", new String[]{cardId});
            List<String> photos = activity.photoAdapter.photos;
            for (int i = 0; i < photos.size(); i++) {
                ContentValues image = new ContentValues();
                // Ids and order are rebuilt from the list position: a card "TMP5" with two photos
                // gets TMP5-1 and TMP5-2, img_order 1 and 2, and only TMP5-1 has defaultOrder 1.
                image.put("image_id", cardId + "-" + (i + 1));
                image.put("fid", cardId + "-" + (i + 1));
                // scaled may replace a large local file with a smaller copy and delete the file,
                // so the stored url can differ from the list entry.
                image.put("img_url", activity.scaled(photos.get(i)));
                image.put("card_id", cardId);
                image.put("img_order", i + 1);
                image.put("defaultOrder", i == 0 ? 1 : 0);
                image.put("status", "D");
                resolver.insert(CardProvider.IMAGES_REAL_URI, image);
            }
        }
        // Files the card was opened with that are no longer in the list are deleted.
        for (String photo : activity.photoAdapter.original) {
            if (!activity.photoAdapter.photos.contains(photo)) {
                AppUtils.deleteFile(photo);
            }
        }
        editingCardId = null;
        // "finish" is true when the card ended up with no photos.
        activity.setResult(RESULT_OK, new Intent().putExtra("finish", removed));
        activity.finish();
    }

    /** The photo, or a copy of it scaled to the chosen size when it is a larger file here. */
    private String scaled(String path) {
        // Entries that are not absolute paths, such as remote addresses, are kept as they are.
        if (!path.startsWith("/")) {
            return path;
        }
        // With inJustDecodeBounds only the width and height are read, without decoding the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        if (longSide <= photoSize) {
            return path;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Example: a 3000x2000 photo with photoSize 1000 gives scale 0.333 and a 1000x667 copy.
        float scale = photoSize / (float) longSide;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        // The copy sits next to the file, named with the size added, for example
        // "/…/TMP5-1700000000000-1000".
        File copy = new File(path + "-" + photoSize);
        try (OutputStream out = new FileOutputStream(copy)) {
            small.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // If the copy cannot be written, the file is kept unscaled.
            return path;
        }
        // The larger file is removed only after the copy has been written.
        AppUtils.deleteFile(path);
        return copy.getAbsolutePath();
    }

    /** After the photos went back to how they were: the name goes back too. */
    static void onPhotosReset(PhotoCardEdit activity) {
        activity.nameInput.setText(activity.cardName);
    }

    /** A photo row being dragged or swiped. */
    class PhotoDragItem implements DragAndSwipeListView.DragItem {
        /**
         * Kept in step with the row, so each later move or remove acts on where the photo is now.
         */
        private int position;

        PhotoDragItem(int position) {
            this.position = position;
        }

        @Override
        public void moveTo(int to) {
            photoAdapter.move(position, to);
            position = to;
        }

        @Override
        public void remove() {
            photoAdapter.remove(position);
        }
    }

    /** The card's photos (files), in their order; reset() brings back the ones it was opened with. */
    static class PhotoAdapter extends BaseAdapter {
        private final Context context;
        final List<String> original;
        final List<String> photos;

        PhotoAdapter(Context context, List<String> photos) {
            this.context = context;
            this.original = new ArrayList<>(photos);
            this.photos = photos;
        }

        void add(String photo) {
            photos.add(photo);
            notifyDataSetChanged();
        }

        void move(int from, int to) {
            // Moves by removing then inserting: [a,b,c] with move(0,2) becomes [b,c] and then
            // [b,c,a].
            photos.add(to, photos.remove(from));
            notifyDataSetChanged();
        }

        void remove(int position) {
            photos.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Refills the same list object, so holders of the list see the restored order.
         */
        void reset() {
            photos.clear();
            photos.addAll(original);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever a photo moves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its image is loaded again.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.item_photocard_photo, parent, false);
            ImageLoader.with(context).load(photos.get(position), (ImageView) row.findViewById(R.id.photocard_photo), null, 0, 0);
            return row;
        }
    }

    /** The photo sizes to choose from: names, with their size in pixels as the value. */
    static class OptionAdapter extends ArrayAdapter<String> {
        /**
         * Parallel to the names by index; getValue(i) returns the size for name i.
         */
        private final String[] values;

        OptionAdapter(Context context, String[] names, String[] values) {
            super(context, android.R.layout.simple_spinner_item, Arrays.asList(names));
            this.values = values;
        }

        String getValue(int position) {
            return values[position];
        }
    }
}
