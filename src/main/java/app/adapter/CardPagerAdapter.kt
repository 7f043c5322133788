/*
 * Supplies the four pages of a card's screen in order: shop home, a search result page preset to
 * "#foryou", shop categories and profile. The card id is handed to the first three pages and the
 * card name to the first two. Any position outside 0..3 falls back to the home page.
 */
package app.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.feed.ProfileFragment
import app.feed.ShopCategoryFragment
import app.feed.ShopHomeFragment
import app.feed.ShopSearchResultFragment

/**
 * With this behavior, only the visible page is moved to the resumed state.
 */
class CardPagerAdapter(
    fm: FragmentManager,
    private val cardId: String,
    private val cardName: String
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Must match the number of branches handled in getItem.
     */
    override fun getCount() = 4


    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ShopHomeFragment.newInstance(cardName,cardId)
            1 -> ShopSearchResultFragment.newInstance(
                cardName,
                cardId
            ).apply {
                // updateSearch runs on the new fragment before the pager attaches it.
                updateSearch("#foryou", null)
            }
            2 -> ShopCategoryFragment().apply {
                // The category page reads the card id from its arguments under ARG_CARDID.
                arguments = Bundle().apply {
                    putString("ARG_CARDID", cardId)
                }
            }
            3 -> ProfileFragment()
            else -> ShopHomeFragment.newInstance(cardName,cardId)
        }
    }

}
