/*
 * Builds the page fragments of a card's home pager. The host activity maps each pager position to
 * a tab id, and that id picks the fragment class and its arguments. The page count does not come
 * from the host: it stays zero until setCount is called, which also makes the pager read its pages
 * again. Pages use BEHAVIOR_SET_USER_VISIBLE_HINT, so each fragment gets setUserVisibleHint calls
 * as it comes into view.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.fragments.InformationFragment;

import app.feed.CardHomeFragment2;
import app.feed.CommentFragment;
import app.feed.CouponFragment;
import app.feed.CreditsFragment;
import app.feed.FeedListFragment;
import app.feed.HelpDeskFragment;
import app.feed.PointFragment;

/**
 * The pages of a card's home screen, one per tab of the host, chosen by the tab's id.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {
    private CardHomeActivity host;
    private String cardId;
    private int count;

    public FragmentPageAdapter(FragmentManager fm, CardHomeActivity host, String cardId) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.host = host;
        this.cardId = cardId;
    }

    /**
     * Leaves host and cardId null, and getItem reads host.tabIdAt, so only the host constructor
     * can build pages.
     */
    public FragmentPageAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    public void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Ids 4 and 8 return fragments from their own factories and skip the shared argument step
        // below. Every other id gets card_id added there, including unknown ids that fall through
        // to InformationFragment.
        switch (host.tabIdAt(position)) {
            case 0:
                fragment = new CardHomeFragment2();
                args.putString("arg_cardid", cardId);
                args.putBoolean("arg_isowner", true);
                break;
            case 1:
                fragment = new FeedListFragment();
                break;
            case 2:
                fragment = new CommentFragment();
                break;
            case 3:
                fragment = new CouponFragment();
                args.putBoolean("ARG_VALID", true);
                break;
            case 4:
                return PointFragment.newInstance(cardId, host.getQrArg());
            case 5:
                fragment = new CreditsFragment();
                args.putString("cardid", cardId);
                break;
            case 8:
                return HelpDeskFragment.obtainInstance(cardId, null);
            default:
                fragment = new InformationFragment();
                break;
        }
        // Added for every branch that breaks out of the switch, next to any branch keys such as
        // arg_cardid or cardid.
        args.putString("card_id", cardId);
        fragment.setArguments(args);
        return fragment;
    }
}
