/*
 * Wraps an activity's existing layout in a DrawerLayout, shows the first signed-in account's name
 * in the drawer, and opens a sign-out confirmation from its logout item. setup must run once,
 * after the activity's content view exists, because refresh, onHomeSelected and syncState use the
 * fields it fills. The action bar toggle serves both as the drawer's listener and as the handler
 * of the home item.
 */
package app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.synera.cards.shwepalin.R;

/**
 * The navigation drawer of the branded app: it wraps the screen's content and shows the
 * signed-in account, with its sign-out; the action bar's home button opens it.
 */
public class DrawerHelper {
    private final Activity activity;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private TextView userName;

    public DrawerHelper(Activity activity) {
        this.activity = activity;
    }

    public void setup(LayoutInflater inflater) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The page is the first child of the content frame, the layout given to setContentView. It
        // is detached first because a view can have only one parent.
        View page = content.getChildAt(0);
        content.removeView(page);
        drawer = (DrawerLayout) inflater.inflate(R.layout.drawer_menu, content, false);
        // Index 0 puts the page first, as DrawerLayout expects its main content before the drawer
        // panels. The inflate above uses content only for layout params and leaves attaching to
        // the addView after this line.
        drawer.addView(page, 0);
        content.addView(drawer);
        userName = drawer.findViewById(R.id.drawer_user);
        toggle = new ActionBarDrawerToggle(activity, drawer, R.string.drawer_open, R.string.close);
        drawer.addDrawerListener(toggle);
        drawer.findViewById(R.id.drawer_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LogoutDialog(activity).show();
            }
        });
        refresh();
    }

    /**
     * Shows the first account of the app's account type, or an empty name when there is none. Call
     * it again after a sign-in or sign-out.
     */
    public void refresh() {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.account_type));
        userName.setText(accounts.length > 0 ? accounts[0].name : "");
    }

    public boolean onHomeSelected(MenuItem item) {
        return toggle.onOptionsItemSelected(item);
    }

    public void syncState() {
        toggle.syncState();
    }
}
