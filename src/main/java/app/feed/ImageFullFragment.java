/*
 * Shows a card image full-screen, along with the user's name and the card's validity dates. When
 * an image_url argument is given, the picture is loaded through ImageLoader. Otherwise the image
 * blob is read from the temporary image table by position, decoded at a sample size based on
 * screen density, cropped around its centre to the screen's aspect ratio, and masked to rounded
 * corners. The position is also written to, and read back from, the saved instance state.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import app.support.AppUtils;
import app.support.ImageLoader;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

public class ImageFullFragment extends BaseFragment {

    private TextView usernameText;
    private TextView dateText;
    public ImageView imageView;
    public Integer position = null;
    public String imageUrl = null;
    public String cardId = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so in that case position becomes 0.
            Integer pos = savedInstanceState.getInt("position");

            if (pos != null) {
                position = pos;
            }
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {

            Integer pos = savedInstanceState.getInt("position");

            if (pos != null) {
                position = pos;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a position that has been set is saved; when it is null the key is left out.
        if (position != null) outState.putInt("position", position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_imagefull, container, false);
        // Loads a font file from the app's assets for the username and date lines.
        Typeface chakraPetch = Typeface.createFromAsset(getActivity().getAssets(), "chakrapetch.ttf");

        imageView = root.findViewById(R.id.card);
        usernameText = root.findViewById(R.id.card_full_detail_username_text);
        dateText = root.findViewById(R.id.card_full_detail_date_text);
        dateText.setTypeface(chakraPetch);
        usernameText.setTypeface(chakraPetch);
        position = getArguments().getInt("positon");
        imageUrl = getArguments().getString("image_url");
        cardId = getArguments().getString("card_id");
        // Without a URL, the image comes from the local database instead of the network.
        if (imageUrl == null) {

            Log.d("mymy ImageFulFragment", position + ";");
            ContentResolver cr = getActivity().getContentResolver();
            Cursor cursor = cr.query(CardProvider.IMAGE_TMP_URI, new String[]{"img", "_id"}, "_id=?",
                    new String[]{String.valueOf(position)}, "");
            if (cardId != null) {
                Log.d("mymy check card_id", cardId);
                Cursor cardCursor = cr.query(CardProvider.CARDS_URI, new String[]{"created", "expire_date"},
                        "card_id like ? ", new String[]{this.cardId}, null);
                if (cardCursor != null && cardCursor.getCount() > 0) {
                    cardCursor.moveToFirst();
                    int cstartdate = cardCursor.getInt(cardCursor.getColumnIndex("created"));
                    int cenddate = cardCursor.getInt(cardCursor.getColumnIndex("expire_date"));
                    // Dates are counts of seconds. A card with a start date but no end date is
                    // shown as valid for one year: for example, start 1,000,000 with no end gives
                    // an end of 32,557,600.
                    if (cstartdate > 0) {
                        if (cenddate <= 0) {
                            // one year (365.25 days) in seconds
                            cenddate = cstartdate + 31557600;
                        }
                        dateText.setText(AppUtils.formatDate(cstartdate, getResources().getConfiguration().locale));
                    }
                    // The end date is appended even when no start date was written.
                    if (cenddate > 0) {
                        dateText.append(" - " + AppUtils.formatDate(cenddate, getResources().getConfiguration().locale));
                    }

                }
                if (cardCursor != null) cardCursor.close();
            }
            Point size = new Point();
            WindowManager w = getActivity().getWindowManager();
            String name = AppUtils.getUserName(getActivity());
            usernameText.setText(name);

            w.getDefaultDisplay().getSize(size);
            int measuredWidth = size.x;
            int measuredHeight = size.y;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    byte[] bimg = cursor.getBlob(cursor.getColumnIndex("img"));
                    Log.d("mymy load bimg length image", bimg.length + ";");
                    int myDensity = getActivity().getResources().getDisplayMetrics().densityDpi;
                    int sampleSize = 1;
                    int len = bimg.length;
                    // Lower densities decode at a smaller size: 120 dpi gives a sample size of 4,
                    // 160 dpi gives 2, and any other density gives 1. A sample size of 2 halves
                    // each side, so a quarter of the pixels are kept.
                    switch (myDensity) {
                        case 120:
                            sampleSize += 3;
                            break;


                        case 160:
                            sampleSize += 1;
                            break;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four, which halves the memory of
                    // the decoded bitmap.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = sampleSize;
                    Bitmap mBitmap = BitmapFactory.decodeByteArray(bimg, 0, len, options);

                    int width = mBitmap.getWidth();
                    int height = mBitmap.getHeight();
                    double widthScreen = measuredWidth;
                    double heightScreen = measuredHeight;
                    // sRatio is always the long side over the short side, so it is at least 1;
                    // widthBigger records which way the screen is oriented.
                    double sRatio = widthScreen / heightScreen;
                    boolean widthBigger = true;
                    if (measuredHeight > measuredWidth) {
                        widthBigger = false;
                        sRatio = heightScreen / widthScreen;
                    }
                    //
                    // GET w, h to crop bitmap ***********************
                    //

                    double canvasNormalH = 380;
                    double canvasNormalW = 517;

                    // ratio scales the 380 by 517 reference canvas to the decoded bitmap, and the
                    // crop size and corner radius scale with it.
                    double ratio = height / canvasNormalH;

                    double userSpecHeight;
                    double userSpecWidth;
                    // Screens with an aspect ratio below about 1.618 are fitted by width, others
                    // by height. For example, a 1280x800 landscape screen has sRatio 1.6; with a
                    // 1034x760 bitmap, ratio is 2, width is 1034 and height is 1034 / 1.6 =
                    // 646.25.
                    if (sRatio < 1.61803398875d) {
                        userSpecWidth = canvasNormalW * ratio;
                        if (userSpecWidth > width) {
                            userSpecWidth = width;
                        }

                        userSpecHeight = userSpecWidth / sRatio;
                        if (!widthBigger) {
                            userSpecHeight = userSpecWidth * sRatio;
                        }


                    } else {
                        // For example, a 1080x1920 portrait screen has sRatio 1.778; with a
                        // 1034x760 bitmap, ratio is 2, height is 642 and width is 642 / 1.778 =
                        // 361.1, divided because the screen is portrait.
                        userSpecHeight = 321.0 * ratio;
                        if (userSpecHeight > height) {
                            userSpecHeight = height;

                        }


                        userSpecWidth = userSpecHeight * sRatio;
                        if (!widthBigger) {
                            userSpecWidth = userSpecHeight / sRatio;
                        }
                    }

                    // These final caps keep the crop inside the bitmap, which createBitmap below
                    // needs.
                    if (userSpecHeight > height) {
                        userSpecHeight = height;
                    }



                    if (userSpecWidth > width) {
                        userSpecWidth = width;
                    }



                    //
                    // CROP Bitemap ***********************
                    //

                    int intSpecWidth = (int) userSpecWidth;
                    int intSpecHeight = (int) userSpecHeight;


                    // ARGB_8888 has an alpha channel, so the corners outside the rounded rectangle
                    // stay transparent.
                    Bitmap output = Bitmap.createBitmap(intSpecWidth, intSpecHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);
                    final Paint paint = new Paint();
                    final Rect rect = new Rect(0, 0, intSpecWidth, intSpecHeight);
                    final RectF rectF = new RectF(0, 0, intSpecWidth, intSpecHeight);
                    final RectF targetR = new RectF(0, 0, intSpecWidth, intSpecHeight);

                    // White rounded rectangle used as the mask
                    paint.setAntiAlias(true);
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawARGB(0, 0, 0, 0);

                    double strokeSize = 16.0;
                    // The corner radius is 16 reference units, so with ratio 2 it is 32 pixels.
                    double scaledStrokeSize = strokeSize * ratio;
                    int intScaledStrokeSize = (int) scaledStrokeSize;

                    canvas.drawRoundRect(rectF, intScaledStrokeSize, intScaledStrokeSize, paint);
                    // With SRC_IN, the bitmap drawn next appears only where the white rectangle is
                    // opaque, which cuts off the rounded corners.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                    // The crop is centred, and the int cast applies before the halving. In the
                    // portrait example, x = (int)(1034 - 361.1) / 2 = 336 and y = (760 - 642) / 2
                    // = 59.
                    int startCropposX = (int) (width - userSpecWidth) / 2;
                    int startCropposY = (int) (height - userSpecHeight) / 2;

                    Bitmap bm = Bitmap.createBitmap(mBitmap, startCropposX, startCropposY, intSpecWidth, intSpecHeight);
                    canvas.drawBitmap(bm, rect, targetR, paint);

                    imageView.setImageBitmap(output);
                    cursor.close();
                }

            }
        } else {

            FragmentActivity activity = getActivity();
            if (imageUrl != null) {
                Log.d("mymy ImageURL", imageUrl);
                ImageLoader.getInstance(activity).load(imageUrl, imageView,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), 0, 0);
            }

        }

        return root;
    }
}
