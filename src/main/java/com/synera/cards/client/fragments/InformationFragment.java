/*
 * Fills a card's information page from the CardProvider online-cards table and subscribes to the
 * card on demand. The card reaches the fragment through setCard from the host or through the
 * "card_id" argument. refreshViews waits until both the views and the id exist, so whoever calls
 * setCard after onCreateView must also call refreshViews. subscribe chooses SubscribeTask or
 * PaymentTask by the stored price, and casts the host activity to the listener that task needs.
 */
package com.synera.cards.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.MapActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import tasks.PaymentTask;
import tasks.SubscribeTask;

/**
 * The information page of one online card: its name, merchant, description and price from the
 * local store, and a button to subscribe when the account doesn't hold the card. A free card is
 * subscribed at once; a paid one is paid for through the host.
 */
public class InformationFragment extends Fragment {

    /**
     * The screen that shows this page. It also pays for cards (PaymentTask.PaymentListener).
     */
    public interface InformationListener extends SubscribeTask.SubscribeListener {
    }

    private String cardId;
    private boolean held;
    /**
     * A one-time flag: refreshViews clears it the first time it subscribes because of it.
     */
    private boolean autoBuy;
    private String name;
    /**
     * The stored price as a string; it stays null until a matching row is read, and it decides
     * free versus paid.
     */
    private String price;
    private TextView nameText;
    private TextView merchantText;
    private TextView descriptionText;
    private TextView priceText;
    private TextView statusText;
    private Button subscribeButton;
    private Button mapButton;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        nameText = view.findViewById(R.id.information_name);
        merchantText = view.findViewById(R.id.information_merchant);
        descriptionText = view.findViewById(R.id.information_description);
        priceText = view.findViewById(R.id.information_price);
        statusText = view.findViewById(R.id.information_status);
        subscribeButton = view.findViewById(R.id.information_subscribe);
        progressBar = view.findViewById(R.id.information_progress);
        mapButton = view.findViewById(R.id.information_map);
        // The card's stores, on its map page.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MapActivity.class).putExtra("cardid", cardId));
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });
        // A card home page gets its card as an argument; it is one of the account's cards.
        if (cardId == null && getArguments() != null) {
            setCard(getArguments().getString("card_id"), true, false);
        }
        refreshViews();
        return view;
    }

    /**
     * held: the account holds the card. autoBuy: subscribe as soon as the card is shown.
     */
    public void setCard(String cardId, boolean held, boolean autoBuy) {
        this.cardId = cardId;
        this.held = held;
        this.autoBuy = autoBuy;
    }

    public void refreshViews() {
        // nameText is null until onCreateView runs, so earlier calls do nothing.
        if (nameText == null || cardId == null) {
            return;
        }
        Cursor cursor = requireContext().getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
                new String[]{"name", "merchant_name", "description", "price", "ooi_id", "tags"}, "_id = ?", new String[]{cardId}, null);
        // With no matching row, name, price and the texts keep their earlier values.
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
            price = cursor.getString(3);
            nameText.setText(name);
            merchantText.setText(cursor.getString(1));
            descriptionText.setText(cursor.getString(2));
            // Hidden only when both ooi_id and tags are empty; either one is enough to show the
            // map button.
            mapButton.setVisibility(TextUtils.isEmpty(cursor.getString(4)) && TextUtils.isEmpty(cursor.getString(5)) ? View.GONE : View.VISIBLE);
        }
        if (cursor != null) {
            cursor.close();
        }
        priceText.setVisibility(isFree() ? View.GONE : View.VISIBLE);
        // Set even for a free card, whose price view is hidden just above.
        priceText.setText(getString(R.string.information_price, price));
        statusText.setText(held ? R.string.information_held : R.string.information_not_held);
        subscribeButton.setVisibility(held ? View.GONE : View.VISIBLE);
        subscribeButton.setText(isFree() ? R.string.information_subscribe : R.string.information_buy);
        // Example: setCard(id, false, true) followed by refreshViews subscribes once; a later
        // refresh finds autoBuy false and only updates the views.
        if (autoBuy && !held) {
            autoBuy = false;
            subscribe();
        }
    }

    public void setLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isFree() {
        // Example: null, "" or "0.00" count as free; "49.00" is paid.
        return price == null || price.isEmpty() || Double.parseDouble(price) == 0;
    }

    private void subscribe() {
        Activity host = getActivity();
        if (isFree()) {
            // The host must implement InformationListener for this cast.
            new SubscribeTask(host, cardId, (InformationListener) host).execute(0);
        } else {
            // name and price come from the last refreshViews; null is passed in the argument after
            // price.
            new PaymentTask(host, cardId, name, price, null, (PaymentTask.PaymentListener) host).execute(0);
        }
    }
}
