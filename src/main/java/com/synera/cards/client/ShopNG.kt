/*
 * Shop list screen that keeps its card id across recreation. onCreate takes the id from saved
 * state when there is any, otherwise from the "cardid_arg" extra. onSaveInstanceState writes it
 * back under the same key.
 */
package com.synera.cards.client

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.shwepalin.R

class ShopNG : ToolAppActivity() {
    private var cardId: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoplist)

        // Saved state wins on recreation. A missing extra leaves the id null on either path.
        cardId = if (savedInstanceState != null) savedInstanceState.getString("cardid_arg") else intent.getStringExtra("cardid_arg")
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val pager = findViewById<ViewPager>(R.id.shop_tab)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super, under the same key that onCreate reads.
        outState.putString("cardid_arg", cardId)
        super.onSaveInstanceState(outState)
    }
}
