/*
 * Helpers that reach screens as the signed-in user does, chaining the card list, a card tap and
 * the card home. Robolectric records startActivity calls instead of running them, so next and
 * start read the recorded intent, check its target class and build that activity by hand through
 * its setup. page and grid find the home pager's fragments by their tags, and grid lays the list
 * out so its rows exist to be clicked. resumeAgain counts registered receivers across a pause and
 * resume, and request builds a web request that looks like a tapped main-frame link.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.shwepalin.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** The card list and a card's home screen, as the signed-in user reaches them from the app's start. */
final class CardScreens {
    /** The card list once its fetch has brought the named card. */
    static MycardsActivity cardList(String name) throws Exception {
        MycardsActivity list = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        // position returns -1 until the list's adapter has a row with the name, so the condition
        // turns true only once the fetch has filled the list.
        TestServer.waitFor(() -> position(list.findViewById(R.id.mycards_list), name) >= 0);
        return list;
    }

    /** The named card's home screen, started by its tap in the card list. */
    static CardHomeActivity cardHome(String name) throws Exception {
        MycardsActivity list = cardList(name);
        ListView cards = list.findViewById(R.id.mycards_list);
        // The tap is made with no view and id 0, which is enough for the list to deliver the click
        // for that position.
        cards.performItemClick(null, position(cards, name), 0);
        CardHomeActivity home = start(CardHomeActivity.class, next(list, CardHomeActivity.class));
        // Idling the main looper runs work the home posted during setup, so callers see its pages.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The home's page at the position: 0 the grid of the card's menu entries, 1 its feed. */
    static Fragment page(CardHomeActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        // The tag has the form "android:switcher:" + pager id + ":" + position, which is the tag a
        // FragmentPagerAdapter gives its pages. The result is null for a page not yet created.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** The home grid of the card's menu entries, laid out. */
    static RecyclerView grid(CardHomeActivity home) {
        RecyclerView grid = page(home, 0).getView().findViewById(R.id.feedlist);
        // The list is measured and laid out at a fixed 1080 by 1920 so the RecyclerView binds
        // rows; before layout getChildAt would find none.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /** The screen the activity started last, which must be one of the class given. */
    static Intent next(Activity from, Class<?> screen) {
        // The recorded intent is taken off the queue, so a second call returns the next one, or
        // null if nothing else was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen of the intent, which must be of the class given, through its start. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** How many registered receivers take the action. */
    static int receivers(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
    }

    /** The screen paused and resumed, as the user leaves and comes back: it takes the action as often as before. */
    static void resumeAgain(Activity screen, String action) {
        int before = receivers(action);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // Pausing and resuming must leave the count the same: fewer means a receiver was dropped,
        // more means one was registered twice.
        assertEquals(before, receivers(action));
    }

    /** A tap on a link to the address, as a web view hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            // No request headers are given; only the address, main-frame, gesture and method
            // values describe the tap.
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static int position(ListView cards, String name) {
        // A missing adapter ends the loop at once, so the result is -1 rather than an exception
        // while the list is still loading.
        for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getCount(); i++) {
            // Each item is cast to a Cursor, so the adapter must be cursor-backed and its rows
            // must have a "name" column.
            Cursor row = (Cursor) cards.getAdapter().getItem(i);
            if (name.equals(row.getString(row.getColumnIndex("name")))) {
                return i;
            }
        }
        return -1;
    }
}
