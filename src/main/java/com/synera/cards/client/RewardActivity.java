/*
 * Lists a card's rewards and spends points on one, using two loaders with separate callbacks.
 * Loader 1 (RewardListLoader, with this activity as callbacks) brings the balance and the reward
 * rows. Loader 3 (PointUseDataLoader, through RewardLoaderCallbacks) does the spending. A tap on a
 * row opens showRewardDialog, whose submit copies the chosen reward into loaderCallbacks and
 * starts loader 3 behind a progress dialog that can't be cancelled. The answer then reports
 * success and restarts loader 1, opens showCardDialog when the server asks for more details, or
 * offers a retry.
 */
package com.synera.cards.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.santalu.widget.MaskEditText;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import app.loader.PointUseDataLoader;
import app.loader.KeptResultLoader;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.watcher.CodeInputWatcher;
import app.watcher.MaskTextWatcher;

/**
 * The rewards of a card ("item_id"), for the points the member has ("item_point"). A reward opens
 * in a dialog, and getting it spends its points (loader 3); a reward that needs the member's ID
 * and payment card first asks for them.
 */
public class RewardActivity extends ToolAppActivity implements LoaderManager.LoaderCallbacks<Bundle> {

    String cardId;
    /**
     * Starts from "item_point" (0 when the extra is missing) and is replaced by the server's
     * balance on every successful list load; it decides whether a reward's submit button is
     * enabled.
     */
    int point;
    TextView pointText;
    TextView messageText;
    LinearLayout rewardList;

    /**
     * Holds the most recent reward dialog; each showRewardDialog call replaces it.
     */
    Dialog rewardDialog;
    AlertDialog cardDialog;
    /**
     * These input fields are reassigned on every showCardDialog call, so they always refer to the
     * newest card dialog.
     */
    MaskEditText idInput;
    EditText cardFirstInput;
    EditText cardSecondInput;
    EditText cardLastInput;
    ImageView cardErrorIcon;
    ProgressDialog progressDialog;

    /**
     * One instance is shared by every spend attempt: its fields must be set before loader 3 is
     * initialised, because onCreateLoader reads them at that moment.
     */
    final RewardLoaderCallbacks loaderCallbacks = new RewardLoaderCallbacks();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.point_reward);
        cardId = getIntent().getStringExtra("item_id");
        point = getIntent().getIntExtra("item_point", 0);
        pointText = findViewById(R.id.reward_point);
        messageText = findViewById(R.id.reward_message);
        rewardList = findViewById(R.id.reward_list);
        showPoint();
        // Loader 1 is the reward list; initLoader reuses an existing loader and its result, for
        // example after a configuration change, instead of asking again.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    void showPoint() {
        pointText.setText(getString(R.string.reward_point_available, NumberFormat.getInstance().format(point)));
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Only loader 1 uses these callbacks, so the id is not checked.
        return new RewardListLoader(this, cardId);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // On failure the message goes into the message view, and the rows already shown stay as
        // they were.
        if (!data.getBoolean("status")) {
            messageText.setText(data.getString("msg"));
            return;
        }
        point = data.getInt("point");
        showPoint();
        ArrayList<Bundle> rewards = data.getParcelableArrayList("rewards");
        // The message view doubles as the empty-list notice: it is visible only when no rewards
        // came back, and it is hidden when there are rows.
        messageText.setVisibility(rewards.isEmpty() ? View.VISIBLE : View.GONE);
        messageText.setText(R.string.reward_none);
        // Cleared first, so reloading after a spend doesn't add the rows a second time.
        rewardList.removeAllViews();
        for (final Bundle reward : rewards) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_reward, rewardList, false);
            ((TextView) row.findViewById(R.id.reward_name)).setText(reward.getString("name"));
            ((TextView) row.findViewById(R.id.reward_price)).setText(getString(R.string.reward_price,
                    NumberFormat.getInstance().format(reward.getInt("points"))));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardDialog(reward);
                }
            });
            rewardList.addView(row);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
    }

    /**
     * The reward with its picture and price; it can be got only with enough points.
     */
    void showRewardDialog(final Bundle reward) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_reward, null);
        ((TextView) view.findViewById(R.id.reward_name)).setText(reward.getString("name"));
        ((TextView) view.findViewById(R.id.reward_price)).setText(getString(R.string.reward_price,
                NumberFormat.getInstance().format(reward.getInt("points"))));
        // The picture's address is built from the card id, with every "OL" removed, and the
        // reward's "id" as path segments.
        Glide.with(this).load(ApiConfig.BASE_URL + "client/getappimg/" + cardId.replace("OL", "")
                + "/pointproduct/" + reward.getString("id") + "/").into((ImageView) view.findViewById(R.id.img_reward));
        view.findViewById(R.id.reward_cancel).setOnClickListener(new RewardCancelListener(this));
        Button submit = view.findViewById(R.id.reward_submit);
        // Example: a 500-point reward with point at 300 gives a disabled button; with point at 500
        // it is enabled, because an equal balance is enough.
        submit.setEnabled(reward.getInt("points") <= point);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loaderCallbacks.pointId = reward.getString("id");
                loaderCallbacks.points = reward.getInt("points");
                // Cleared so a new attempt doesn't send the ID and card numbers entered for an
                // earlier reward.
                loaderCallbacks.idNumber = null;
                loaderCallbacks.cardNumber = null;
                rewardDialog.dismiss();
                createProgress();
                // initLoader always creates a fresh PointUseDataLoader here, because
                // onLoadFinished destroys loader 3 after every answer.
                getSupportLoaderManager().initLoader(3, null, loaderCallbacks);
            }
        });
        rewardDialog = new Dialog(this);
        rewardDialog.setContentView(view);
        rewardDialog.show();
    }

    /**
     * Asks for the member's national ID and the first 4, next 2 and last 4 digits of the payment
     * card; RewardSubmitListener checks them and asks again.
     */
    void showCardDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_code, null);
        idInput = view.findViewById(R.id.thaiid);
        cardFirstInput = view.findViewById(R.id.credit_first);
        cardSecondInput = view.findViewById(R.id.credit_second);
        cardLastInput = view.findViewById(R.id.credit_third);
        cardErrorIcon = view.findViewById(R.id.ic_credit_pass);
        // Hidden when the dialog opens; the three watchers below all receive this icon.
        cardErrorIcon.setVisibility(View.INVISIBLE);
        idInput.addTextChangedListener(new MaskTextWatcher(idInput));
        // Each watcher gets its own field and a length (4, 2 and 4), plus all three card fields
        // and the icon; only the first field's watcher gets true.
        cardFirstInput.addTextChangedListener(new CodeInputWatcher(cardFirstInput, this, 4, true, cardFirstInput, cardSecondInput, cardLastInput, cardErrorIcon));
        cardSecondInput.addTextChangedListener(new CodeInputWatcher(cardSecondInput, this, 2, false, cardFirstInput, cardSecondInput, cardLastInput, cardErrorIcon));
        cardLastInput.addTextChangedListener(new CodeInputWatcher(cardLastInput, this, 4, false, cardFirstInput, cardSecondInput, cardLastInput, cardErrorIcon));
        cardDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.ok, new RewardNoOpListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Replaced after show(), so the dialog stays open until the input is right.
        cardDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RewardSubmitListener(this));
    }

    void createProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.MSG_WAITING));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void dismissProgress() {
        // Guarded because this can run before any progress dialog has been created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Spends the points of reward pointId; idNumber and cardNumber are sent when the reward asked
     * for them.
     */
    class RewardLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bundle> {
        String pointId;
        int points;
        String idNumber;
        String cardNumber;

        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            // idNumber and cardNumber are null on a reward's first attempt, because the submit in
            // showRewardDialog clears them.
            return new PointUseDataLoader(RewardActivity.this, pointId, cardId.replace("OL", ""), idNumber, cardNumber);
        }

        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // Dropped at once, so the next attempt sends again instead of getting this answer.
            getSupportLoaderManager().destroyLoader(3);
            dismissProgress();
            if (data.getBoolean("status")) {
                new AlertDialog.Builder(RewardActivity.this)
                        .setTitle(R.string.activity_coupon_alert_use_point_successful_title)
                        .setMessage(getString(R.string.used_reward_successfully, points) + "\n"
                                + getString(R.string.reward_code, data.getString("id")))
                        .setPositiveButton(R.string.ok, new RewardEmptyDialogListener(RewardActivity.this))
                        .show();
                // restartLoader drops loader 1's earlier result and asks again, so the lowered
                // balance and the list are shown afresh.
                getSupportLoaderManager().restartLoader(1, null, RewardActivity.this);
            } else if (data.getBoolean("addin")) {
                // The progress dialog is already dismissed at this point, so only the card dialog
                // is on screen.
                showCardDialog();
            } else {
                new AlertDialog.Builder(RewardActivity.this)
                        .setMessage(data.getString("msg"))
                        .setPositiveButton(R.string.retry, new RewardRetryListener(RewardActivity.this))
                        .setNegativeButton(R.string.cancel, new RewardNoOpListener(RewardActivity.this))
                        .show();
            }
        }

        @Override
        public void onLoaderReset(Loader<Bundle> loader) {
        }
    }

    /**
     * The card's rewards and the member's balance.
     */
    static class RewardListLoader extends KeptResultLoader<Bundle> {
        private final String cardId;

        RewardListLoader(Context context, String cardId) {
            super(context);
            this.cardId = cardId;
        }

        @Override
        public Bundle loadInBackground() {
            // Returns the server's answer as it is; onLoadFinished reads its "status", "msg",
            // "point" and "rewards" keys.
            return new ApiClient(getContext(), ApiConfig.apiUrl).getRewards(cardId);
        }
    }
}
