/*
 * Opens the app's image viewers under Robolectric and checks what they show and do: the card
 * cover, a photo card's pager, and a post image's zoom, full-screen toggle, share and save.
 * waitForImage polls until a bitmap of an exact intrinsic size is shown, which is how each test
 * knows the server's image arrived. tap sends a down and up pair at a chosen time, so two taps
 * close together form a double tap. Most screens are built from the intent the previous screen
 * started, so their extras arrive as in the app.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.feed.ImageFullFragment;
import app.support.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class ImageViewersTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // No sign-in here: the first three tests sign in themselves, and the last two open the
        // viewer directly without an account.
        context = RuntimeEnvironment.getApplication();
    }

    /** Waits for the server's image, fitted to the view at the size given, to replace the placeholder. */
    private static void waitForImage(ImageView view, int width, int height) throws InterruptedException {
        // The exact size tells the server's image apart from any other bitmap the view may show
        // first; for example the cover must be 320 by 160.
        TestServer.waitFor(() -> view.getDrawable() instanceof BitmapDrawable && view.getDrawable().getIntrinsicWidth() == width
                && view.getDrawable().getIntrinsicHeight() == height);
    }

    private static void tap(View view, long at) {
        // The up follows the down by 50 milliseconds at the same point, which the gesture
        // detectors take as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void theCoverOfAnOnlineCardShowsItsImageTurnedToFillTheScreen() throws Exception {
        TestServer.signIn(context);
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        home.findViewById(R.id.v_cover_click).performClick();
        OnlineCardImageActivity image = CardScreens.start(OnlineCardImageActivity.class, shadowOf(home).getNextStartedActivity());
        ImageView view = image.findViewById(R.id.onlinecard_image);
        waitForImage(view, 320, 160);
        // The card stands turned; the layout listener moves it back into the middle of the screen.
        view.layout(0, 0, 1000, 600);
        // Robolectric runs no layout pass here, so the global layout listeners are called by hand.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the view 1000 wide and 600 tall, the expected shift is -200, half of 600 minus
        // 1000.
        assertEquals(-200f, view.getTranslationX(), 0.01f);
        image.findViewById(R.id.onlinecard_close).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void aPhotoCardsPhotoOpensFullAndATapPagesThroughItsPhotosWithTheCardsDates() throws Exception {
        // A second seeded account, whose card has a photo cover.
        TestServer.signIn(context, "min@example.com", "silver123");
        CardHomeActivity home = CardScreens.cardHome("Golden Gym");
        home.findViewById(R.id.v_cover_click).performClick();
        PhotoFullActivity photo = CardScreens.start(PhotoFullActivity.class, shadowOf(home).getNextStartedActivity());
        ImageView view = photo.findViewById(R.id.photofull_image);
        waitForImage(view, 320, 213);

        view.performClick();
        // The pager starts after the click has been handled, so the test waits for the started
        // intent rather than reading it at once.
        TestServer.waitFor(() -> shadowOf(photo).peekNextStartedActivity() != null);
        Intent intent = shadowOf(photo).getNextStartedActivity();
        assertEquals("P7001", intent.getStringExtra("card_id"));
        ImageFullActivity pager = CardScreens.start(ImageFullActivity.class, intent);
        CardScreens.resumeAgain(pager, pager.getString(R.string.action_logout));
        ViewPager pages = pager.findViewById(R.id.pager);
        // The photo card has two photos, one page each.
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // After idling, instantiateItem returns the fragment the adapter already attached for
        // position 1.
        ImageFullFragment second = (ImageFullFragment) pages.getAdapter().instantiateItem(pages, 1);
        assertNotNull(second.imageView.getDrawable());
        TextView dates = second.getView().findViewById(R.id.card_full_detail_date_text);
        assertEquals("min@example.com", ((TextView) second.getView().findViewById(R.id.card_full_detail_username_text)).getText().toString());
        // Only checks that a start and an end, joined by " - ", fall in the expected years.
        assertTrue(dates.getText().toString(), dates.getText().toString().matches(".*2025.* - .*2026.*"));
    }

    @Test
    public void aPostsImageZoomsTogglesFullScreenSharesItsAddressAndSavesToTheGallery() throws Exception {
        TestServer.signIn(context);
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        ViewPager tabs = home.findViewById(R.id.home_viewpager);
        // Tab 1 of the card home is the feed.
        Fragment feed = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + tabs.getId() + ":1");
        RecyclerView list = feed.getView().findViewById(R.id.feedlist);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView detail = list.getChildAt(i).findViewById(R.id.item_feed_detail);
            // Only the image of the post with that text is clicked, which opens the full-size
            // viewer.
            if (detail != null && detail.getText().toString().equals("Our new menu is here.")) {
                list.getChildAt(i).findViewById(R.id.item_feed_image).performClick();
            }
        }
        ImageFullViewActivity image = CardScreens.start(ImageFullViewActivity.class, shadowOf(home).getNextStartedActivity());
        // The address the share must send, the full image of post F4.
        String url = ApiConfig.baseUrl + "images/post/F4/full.png";
        PhotoView photo = image.findViewById(R.id.imagefullview);
        waitForImage(photo, 1536, 1024);

        // The scale after fitting; a double tap must make it three times larger.
        float[] fitted = new float[9];
        photo.getImageMatrix().getValues(fitted);
        long now = SystemClock.uptimeMillis();
        tap(photo, now);
        // The second tap follows the first by 150 milliseconds, close enough to count as a double
        // tap.
        tap(photo, now + 150);
        float[] zoomed = new float[9];
        photo.getImageMatrix().getValues(zoomed);
        assertEquals(3 * fitted[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.001f);

        tap(photo, SystemClock.uptimeMillis());
        // Idling 400 milliseconds passes the double-tap wait, so the single tap is confirmed and
        // toggles full screen, hiding the action bar.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(image.getSupportActionBar().isShowing());

        shadowOf(image).clickMenuItem(R.id.action_share_photo);
        Intent share = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(image.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(image).clickMenuItem(R.id.action_save_photo);
        // The picture is saved into a folder named after the app under the public Pictures folder;
        // exactly one non-empty file must be there.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    /** A post's link with a time asks for the post's original picture, which share then sends. */
    @Test
    public void aPictureAddressWithATimeIsTakenAsTheOriginal() throws Exception {
        ImageFullViewActivity image = Robolectric.buildActivity(ImageFullViewActivity.class, new Intent(context, ImageFullViewActivity.class)
                .putExtra("cardurl", ApiConfig.baseUrl + "images/post/F4?time=1765400000")).setup().get();
        waitForImage((ImageView) image.findViewById(R.id.imagefullview), 1536, 1024);
        shadowOf(image).clickMenuItem(R.id.action_share_photo);
        // "_original" goes in before the query, and the time is kept.
        assertEquals(ApiConfig.baseUrl + "images/post/F4_original?time=1765400000",
                shadowOf(image).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Saving asks for the storage permission first; refused, nothing is saved; granted, the picture is. */
    @Test
    public void savingWaitsForTheStoragePermission() throws Exception {
        ImageFullViewActivity image = Robolectric.buildActivity(ImageFullViewActivity.class, new Intent(context, ImageFullViewActivity.class)
                .putExtra("cardurl", ApiConfig.baseUrl + "images/post/F4/full.png").putExtra("cardid", "OL1001")).setup().get();
        waitForImage((ImageView) image.findViewById(R.id.imagefullview), 1536, 1024);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        shadowOf(image).clickMenuItem(R.id.action_save_photo);
        // Save asks for the storage permission before writing anything.
        assertEquals(1247, shadowOf(image).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        image.onRequestPermissionsResult(1247, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("For save image please enable storage permission", ShadowToast.getTextOfLatestToast());
        // Refused, the folder is either missing or empty.
        assertFalse(folder.exists() && folder.list().length > 0);
        image.onRequestPermissionsResult(1247, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, folder.list().length);
        // The name starts with the save_image text, a space, the card id and another space.
        assertTrue(folder.list()[0].startsWith(context.getString(R.string.save_image) + " OL1001 "));
    }
}
