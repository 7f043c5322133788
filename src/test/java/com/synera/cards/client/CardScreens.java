package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.synera.cards.shwepalin.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The card list and a card's home screen, as the signed-in user reaches them from the app's start. */
final class CardScreens {
    /** The card list once its fetch has brought the named card. */
    static MycardsActivity cardList(String name) throws Exception {
        MycardsActivity list = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        TestServer.waitFor(() -> position(list.findViewById(R.id.mycards_list), name) >= 0);
        return list;
    }

    /** The named card's home screen, started by its tap in the card list. */
    static CardHomeActivity cardHome(String name) throws Exception {
        MycardsActivity list = cardList(name);
        ListView cards = list.findViewById(R.id.mycards_list);
        cards.performItemClick(null, position(cards, name), 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CardHomeActivity.class.getName(), intent.getComponent().getClassName());
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static int position(ListView cards, String name) {
        for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) cards.getAdapter().getItem(i);
            if (name.equals(row.getString(row.getColumnIndex("name")))) {
                return i;
            }
        }
        return -1;
    }
}
