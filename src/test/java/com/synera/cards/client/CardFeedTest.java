/*
 * Exercises the card feed screens with Robolectric against TestServer: the feed tab in a card's
 * home pager, a post's comment thread, a card's notes tab, the updates list and a card's full feed
 * screen. Helpers find fragments by their pager or fragment tags, lay RecyclerViews out 20000
 * pixels tall so every row exists as a child, and find rows by the start of their detail text.
 * Checks run both ways: taps in the UI are confirmed on the CardServer through its counters, and
 * changes made on the server are awaited in the UI with TestServer.waitFor, since the app's
 * answers arrive later than the taps that cause them. Sign-in happens per test rather than in
 * setUp, so each test picks its account.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.newhome.FeedList;
import com.synera.cards.shwepalin.R;
import com.synera.imagepickercropper.PickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import app.feed.CommentFragment;
import app.feed.FeedListFragment;
import app.support.ApiConfig;
import stubs.server.CardServer;

@RunWith(RobolectricTestRunner.class)
public class CardFeedTest {
    private Context context;
    /**
     * Read and changed directly, to check what the app sent and to make changes the app must then
     * pick up.
     */
    private CardServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
    }

    /** The Shwe Palin card's feed tab, as aye sees it. */
    private FeedListFragment feedTab() throws Exception {
        // Signs in the default account before opening the home, so the feed is loaded for it.
        TestServer.signIn(context);
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        // Position 1 of the home pager is found by the tag FragmentPagerAdapter gives its
        // fragments, "android:switcher:" plus the pager id and position.
        return (FeedListFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");
    }

    /** The fragment's list, laid out tall enough to show every row, once it has count rows. */
    private static RecyclerView rows(Fragment fragment, int count) throws Exception {
        // The list is laid out again on every poll, because rows that arrived since the last
        // layout are not children until then.
        TestServer.waitFor(() -> layout(fragment).getAdapter().getItemCount() >= count);
        return layout(fragment);
    }

    private static RecyclerView layout(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.feedlist);
        // An exact 1080 by 20000 box is tall enough for every row, so each adapter item becomes a
        // child that row() and details() can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The shown row whose detail starts with the text. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched; the first match wins, and a missing row fails the
        // test through the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView detail = list.getChildAt(i).findViewById(R.id.item_feed_detail);
            if (detail.getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String details(RecyclerView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each detail is followed by a newline, so the expected strings in the tests end with
            // one too.
            texts.append(((TextView) list.getChildAt(i).findViewById(R.id.item_feed_detail)).getText()).append('\n');
        }
        return texts.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether the like button shows the full heart. */
    private static boolean heart(View button) {
        // Index 0 of getCompoundDrawables() is the left drawable; its source resource id tells the
        // full heart from any other.
        Drawable left = ((TextView) button).getCompoundDrawables()[0];
        return shadowOf(left).getCreatedFromResId() == R.drawable.ic_like_cbutton;
    }

    private int likes(String feedId) {
        return server.likeCount(feedId);
    }

    private List<String> comments(String feedId) {
        return server.commentsOf(feedId);
    }

    /** The thread of the post, opened by tapping its row (or a view of it) in the card's feed tab. */
    private TestCommentActivity thread(String post) throws Exception {
        return thread(post, 0);
    }

    /**
     * A view of 0 taps the row itself; any other value is the id of a view inside the row.
     */
    private TestCommentActivity thread(String post, int view) throws Exception {
        FeedListFragment feed = feedTab();
        // Waits for three posts before looking the row up by its text.
        View row = row(rows(feed, 3), post);
        (view == 0 ? row : row.findViewById(view)).performClick();
        // getNextStartedActivity also removes the Intent from the shadow's queue, so later peeks
        // look past it.
        Intent intent = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(TestCommentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TestCommentActivity.class, intent).setup().get();
    }

    private static ListView loaded(Activity thread, int count) throws Exception {
        ListView list = thread.findViewById(R.id.feedlist);
        // The post itself is the list's first row.
        TestServer.waitFor(() -> list.getAdapter().getCount() == count + 1);
        return list;
    }

    private static String comment(ListView list, int position, String column) {
        // Adapter items are Cursor rows positioned by getItem, so a column is read by its name.
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex(column));
    }

    private static void send(Activity thread, String text) {
        ((EditText) thread.findViewById(R.id.msg_comment_text)).setText(text);
        thread.findViewById(R.id.msg_send_button).performClick();
    }

    /** Picks a picture through PickActivity, started by the view, with the gallery answering a PNG. */
    private void pickPicture(Activity screen, int button) throws IOException {
        screen.findViewById(button).performClick();
        // The click starts PickActivity for a result; its request Intent is kept to answer the
        // screen at the end.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        PickActivity picker = Robolectric.buildActivity(PickActivity.class, pick.intent).setup().get();
        // PickActivity in turn asks the gallery for a picture, and that request is answered below
        // with a file URI.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A 20 by 20 PNG in the cache directory is the picture the gallery answer points to.
        File png = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // PickActivity must finish on the gallery's answer, since its result code and Intent are
        // read next.
        assertTrue(picker.isFinishing());
        // The picker's own result is delivered as the answer to the screen's original request,
        // completing the round trip.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theFeedTabShowsTheCardsPostsAndPullingRefreshesThem() throws Exception {
        FeedListFragment feed = feedTab();
        RecyclerView list = rows(feed, 3);
        assertEquals("Our new shop in Bahan is open. Show your member card for a welcome gift.\n"
                + "Double points on every purchase this weekend.\nOur new menu is here.\n", details(list));
        assertEquals("Shwe Palin Member Card", text(row(list, "Our new menu"), R.id.item_feed_title));
        // A post with no likes shows an empty label rather than a zero count.
        assertEquals("", text(row(list, "Our new menu"), R.id.feed_like_button));
        // The like is recorded on the server directly, not through the app, so only a refresh can
        // show it.
        server.like("200002", "F4");
        ((SwipeRefreshLayout.OnRefreshListener) feed).onRefresh();
        // After onRefresh the row is re-read from a fresh layout until its label turns to "1
        // like".
        TestServer.waitFor(() -> text(row(layout(feed), "Our new menu"), R.id.feed_like_button).equals("1 like"));
    }

    @Test
    public void likingAPostCountsOnTheServerAndUnlikingTakesItBack() throws Exception {
        FeedListFragment feed = feedTab();
        View like = row(rows(feed, 3), "Double points").findViewById(R.id.feed_like_button);
        assertFalse(heart(like));
        // The heart and count are asserted right after the click, while the server count is only
        // awaited afterwards.
        like.performClick();
        assertTrue(heart(like));
        assertEquals("1 like", ((TextView) like).getText().toString());
        TestServer.waitFor(() -> likes("F2") == 1);
        // The row view is found again, because the redrawn list may bind the post to a different
        // child.
        like = row(layout(feed), "Double points").findViewById(R.id.feed_like_button);
        assertTrue(heart(like));
        like.performClick();
        TestServer.waitFor(() -> likes("F2") == 0);
        // The list is drawn again from each answer as it comes: the last one leaves it unliked.
        TestServer.waitFor(() -> !heart(row(layout(feed), "Double points").findViewById(R.id.feed_like_button)));
        // Zero likes shows the empty label again, as on a post never liked.
        assertEquals("", text(row(layout(feed), "Double points"), R.id.feed_like_button));
    }

    @Test
    public void sharingAPostSendsItsLinkAndCountsTheShare() throws Exception {
        FeedListFragment feed = feedTab();
        row(rows(feed, 3), "Our new shop").findViewById(R.id.feed_share_button).performClick();
        Intent share = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is BASE_URL plus "onlinecard/post/" and the post id, F1 here.
        assertEquals(ApiConfig.BASE_URL + "onlinecard/post/F1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Our new shop"));
        // The share is also counted on the server, besides the share sheet being started.
        TestServer.waitFor(() -> server.shareCount("F1") == 1);
    }

    @Test
    public void aPostsThreadShowsItsCommentsAndSendsOnesWithAndWithoutAPicture() throws Exception {
        TestCommentActivity thread = thread("Our new shop");
        // One comment is loaded at first; it is read at position 1, under the post.
        ListView list = loaded(thread, 1);
        assertEquals("Great, I will come by on Saturday.", comment(list, 1, "comment"));
        send(thread, "Mingalaba");
        EditText input = thread.findViewById(R.id.msg_comment_text);
        // The input is emptied once the post's own answer is in, which may be after the list has it.
        TestServer.waitFor(() -> comments("F1").contains("Mingalaba") && list.getAdapter().getCount() == 3
                && input.getText().length() == 0);
        // The new comment comes first, right under the post, at position 1.
        assertEquals("Mingalaba", comment(list, 1, "comment"));
        pickPicture(thread, R.id.msg_add_image);
        // A picture alone enables sending, with the input left empty.
        assertTrue(thread.findViewById(R.id.msg_send_button).isEnabled());
        thread.findViewById(R.id.msg_send_button).performClick();
        // Four items: the post, two text comments and the picture comment; the server holds three
        // comments.
        TestServer.waitFor(() -> comments("F1").size() == 3 && list.getAdapter().getCount() == 4);
        // Both new comments may have the same time; the picture's is the one without text.
        int position = comment(list, 1, "comment").isEmpty() ? 1 : 2;
        String picture = comment(list, position, "image");
        // The message argument shows the stored path when it is not under "upload/comment/".
        assertTrue(picture, picture.startsWith("upload/comment/"));
        // A tap on the comment shows its picture, as the server gives it back.
        list.performItemClick(null, position, 0);
        Intent full = shadowOf(thread).getNextStartedActivity();
        assertEquals(ImageFullViewActivity.class.getName(), full.getComponent().getClassName());
        // The full-view address is BASE_URL plus the comment's image path, followed by a token
        // query.
        assertTrue(full.getStringExtra("cardurl").startsWith(ApiConfig.BASE_URL + picture + "?token="));
        // The post above the comments has no comment's picture to show.
        Intent last = shadowOf(thread).peekNextStartedActivity();
        list.performItemClick(null, 0, 0);
        // assertSame holds only if tapping the post row queued no new activity.
        assertSame(last, shadowOf(thread).peekNextStartedActivity());
    }

    @Test
    public void ownCommentsCanBeDeletedFromTheThreadAndTheServerOthersCannotBeChosen() throws Exception {
        TestCommentActivity thread = thread("Double points");
        // Ten comments load at first, while the server holds eleven, as the blank-comment test
        // asserts.
        ListView list = loaded(thread, 10);
        // The post above the comments, and the newest comment, Min's, can't be chosen; the next one is aye's own.
        list.setItemChecked(0, true);
        // setItemChecked is refused for rows that can't be chosen, so isItemChecked stays false.
        assertFalse(list.isItemChecked(0));
        list.setItemChecked(1, true);
        assertFalse(list.isItemChecked(1));
        assertEquals("See you on Saturday.", comment(list, 2, "comment"));
        list.setItemChecked(2, true);
        assertTrue(list.isItemChecked(2));
        // The action mode started by checking row 2 is read from the private AbsListView field, so
        // the delete action can be called with it.
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        thread.onActionItemClicked((ActionMode) modeField.get(list), new RoboMenuItem(R.id.action_delete));
        // The deleted row is removed at once, so the next older comment, "Thanks!", moves up to
        // position 2.
        assertEquals("Thanks!", comment(list, 2, "comment"));
        // The server's eleven comments on F2 drop to ten, without the deleted text.
        TestServer.waitFor(() -> !comments("F2").contains("See you on Saturday.") && comments("F2").size() == 10);
    }

    @Test
    public void aPostCanBeLikedAndSharedFromItsThread() throws Exception {
        TestCommentActivity thread = thread("Our new menu", R.id.feed_comment_button);
        // Tapping the comment button, not the row, opens the thread with "showkeyarg" set true.
        assertTrue(thread.getIntent().getBooleanExtra("showkeyarg", false));
        View like = thread.findViewById(R.id.feed_like_button);
        assertFalse(heart(like));
        like.performClick();
        // Like and share inside the thread act on the same post, F4, as they would in the feed.
        assertTrue(heart(like));
        assertEquals("1 like", ((TextView) like).getText().toString());
        TestServer.waitFor(() -> likes("F4") == 1);
        thread.findViewById(R.id.feed_share_button).performClick();
        Intent share = shadowOf(thread).getNextStartedActivity();
        assertEquals(ApiConfig.BASE_URL + "onlinecard/post/F4", share.getStringExtra(Intent.EXTRA_TEXT));
        TestServer.waitFor(() -> server.shareCount("F4") == 1);
    }

    @Test
    public void theNotesTabOfAPhotoCardListsAndPostsNotes() throws Exception {
        // This test uses a second account, which holds the card whose home has a notes tab at
        // pager position 0.
        TestServer.signIn(context, "min@example.com", "silver123");
        CardHomeActivity home = CardScreens.cardHome("Golden Gym");
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        CommentFragment notes = (CommentFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":0");
        assertEquals("Locker 12, code 4711.\n", details(rows(notes, 1)));
        EditText text = notes.getView().findViewById(R.id.msg_comment_text);
        text.setText("Bring a towel");
        notes.getView().findViewById(R.id.msg_send_button).performClick();
        // Sending adds a second row; the new note is listed first and the input is cleared.
        TestServer.waitFor(() -> layout(notes).getAdapter().getItemCount() == 2);
        assertEquals("Bring a towel\nLocker 12, code 4711.\n", details(layout(notes)));
        assertEquals("", text.getText().toString());
        // A long press removes a note, on the server too.
        row(layout(notes), "Locker").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button, the list shrinks back to one row, the note just
        // sent.
        TestServer.waitFor(() -> layout(notes).getAdapter().getItemCount() == 1);
        assertEquals("Bring a towel\n", details(layout(notes)));
    }

    @Test
    public void theUpdatesListShowsThePostsOfEveryHeldCard() throws Exception {
        TestServer.signIn(context);
        CardScreens.cardList("Shwe Palin Gold");
        UpdateActivity updates = Robolectric.buildActivity(UpdateActivity.class, new Intent(context, UpdateActivity.class))
                .setup().get();
        // The updates screen's fragment has the tag "container"; four rows means the posts of both
        // cards are in.
        RecyclerView list = rows(updates.getSupportFragmentManager().findFragmentByTag("container"), 4);
        // Posts of the two cards are merged into one list rather than grouped by card.
        assertEquals("Our new shop in Bahan is open. Show your member card for a welcome gift.\n"
                + "Gold members get early access to the New Year sale.\n"
                + "Double points on every purchase this weekend.\nOur new menu is here.\n", details(list));
        // Each row's title names the card the post belongs to.
        assertEquals("Shwe Palin Gold", text(row(list, "Gold members"), R.id.item_feed_title));
        assertEquals("Shwe Palin Member Card", text(row(list, "Our new shop"), R.id.item_feed_title));
    }

    @Test
    public void eachFeedItemOpensWhatItNames() throws Exception {
        // The card's own feed screen lists every kind of item; the feed tab lists posts only.
        TestServer.signIn(context);
        CardScreens.cardList("Shwe Palin Gold");
        // The full feed screen is opened for card id OL1001 through the "card_id" extra.
        FeedList screen = Robolectric.buildActivity(FeedList.class,
                new Intent(context, FeedList.class).putExtra("card_id", "OL1001")).setup().get();
        // Nine items of every kind are awaited before the table below is checked.
        RecyclerView list = rows(screen.getSupportFragmentManager().findFragmentByTag("mytags"), 9);
        // Each entry holds a row's text prefix and the screen it must open, then the expected
        // "extra.view", "extra.id" and "extra.detail_id"; a null view marks a post, whose last two
        // values are checked as "cardid" and "pid" instead.
        String[][] taps = {
                {"10% off", WebActivity.class.getName(), "2", "OL1001", "501"},
                {"You received", WebActivity.class.getName(), "4", "1001", null},
                {"Your gift credit", WebActivity.class.getName(), "6", "OL1001", "C1"},
                {"Jasmine rice", WebActivity.class.getName(), "3", "1001", "P101"},
                {"Double points", TestCommentActivity.class.getName(), null, "OL1001", "F2"},
        };
        for (String[] tap : taps) {
            row(list, tap[0]).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            // The row's text is the assertion message, naming which tap failed.
            assertEquals(tap[0], tap[1], intent.getComponent().getClassName());
            if (tap[2] != null) {
                // The web rows differ in "extra.view" (2, 4, 6 and 3) and pass either "OL1001" or
                // "1001" as "extra.id".
                assertEquals(tap[0], Integer.parseInt(tap[2]), intent.getIntExtra("extra.view", 0));
                assertEquals(tap[0], tap[3], intent.getStringExtra("extra.id"));
                assertEquals(tap[0], tap[4], intent.getStringExtra("extra.detail_id"));
            } else {
                assertEquals(tap[3], intent.getStringExtra("cardid"));
                assertEquals(tap[4], intent.getStringExtra("pid"));
            }
        }
        // A link item opens its URL with ACTION_VIEW for any app to handle, not a screen of this
        // app.
        row(list, "Read about").performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/shwepalin/farmers", link.getDataString());
        // Only the image view inside the row is tapped; the full view gets the post's full.png
        // address.
        row(list, "Our new menu").findViewById(R.id.item_feed_image).performClick();
        Intent picture = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageFullViewActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(ApiConfig.BASE_URL + "images/post/F4/full.png", picture.getStringExtra("cardurl"));
    }

    @Test
    public void emptyCommentsAreRefusedAndBlankOnesTheServerRefusesStayToEdit() throws Exception {
        TestCommentActivity thread = thread("Double points");
        loaded(thread, 10);
        View sendButton = thread.findViewById(R.id.msg_send_button);
        // With the input empty the send button is disabled, so the click below sends nothing.
        assertFalse(sendButton.isEnabled());
        sendButton.performClick();
        // Blank text enables the button and is sent; the server refuses it, which the app reports
        // with its network error toast.
        send(thread, "   ");
        TestServer.waitFor(() -> context.getString(R.string.MSG_NETWORK_ERROR).equals(ShadowToast.getTextOfLatestToast()));
        // The refused text stays in the input and the button is enabled again, so it can be edited
        // and resent.
        assertEquals("   ", ((EditText) thread.findViewById(R.id.msg_comment_text)).getText().toString());
        assertTrue(sendButton.isEnabled());
        // Eleven is the count before the test, so neither click added a comment.
        assertEquals(11, comments("F2").size());
    }

    @Test
    public void theThreadLoadsOlderCommentsWhenItsLastRowShows() throws Exception {
        TestCommentActivity thread = thread("Double points");
        ListView list = loaded(thread, 10);
        // Position 1 holds the newest comment.
        assertEquals("Double points again next month?", comment(list, 1, "comment"));
        // Laying the list out 20000 pixels tall shows its last row, which makes the thread ask for
        // older comments.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        loaded(thread, 11);
        // The one older comment is added at the end, position 11, after the first ten.
        assertEquals("Is this for every shop?", comment(list, 11, "comment"));
    }
}
