/*
 * Shows one card's point balance and point history, and lets the user spend points or save a
 * receipt by scanning a QR code. The history comes from loader id 1. That loader is restarted on a
 * filter change, a swipe refresh or when the fragment becomes visible. Its result sets
 * currentPoint, which every point-use check compares against. Scan results arrive in
 * onActivityResult. A receipt scan goes to ReceiptSaveTask, and a point-use scan goes through a
 * confirm dialog to PointUseLoader on loader id 3. PointUseLoader waits for both the server result
 * and the reward image, then calls showUsedDialog to show the receipt and save it. A QR passed in
 * through the arguments or the activity is held in pendingQr until the first balance has loaded.
 */
package app.feed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.QrScannerActivity;
import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ImageTransformation;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;
import com.santalu.widget.MaskEditText;

import java.text.NumberFormat;
import java.util.List;

import app.adapter.PointHistoryAdapter;

import tasks.CardEvents;
import tasks.ReceiptSaveTask;
import app.loader.CardCheckLoader;
import app.loader.PointHistoryLoader;
import app.loader.PointUseDataLoader;
import app.model.PointHistoryResult;
import callbacks.CardInformationInterface;
import app.watcher.MaskTextWatcher;
import app.watcher.CodeInputWatcher;
import qr.QrCodeGenerator;
import app.support.AppUtils;
import app.support.ApiConfig;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Host activity must implement CardInformationInterface and be a CardHomeActivity (see onAttach).
 * It may also implement PointList to get progress callbacks.
 */
public class PointFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<PointHistoryResult>, SwipeRefreshLayout.OnRefreshListener{
    private static final String ARG_CARD_ID = "card_id";
    private static final String ARG_QR_PARAM = "qrparam";

    /**
     * Set in onAttach, so every use in onCreateView and later relies on the fragment being
     * attached.
     */
    Context context;
    String cardId;
    public static final int defaultIndex = 0;
    /**
     * Filter codes passed to PointHistoryLoader under the "filter" key; a null filterType loads
     * all history.
     */
    private static final String FILTER_ADDED = "G";
    private static final String FILTER_USED = "U";

    private PopupMenu filterMenu;

    CardInformationInterface cardInfo;

    TextView pointText;
    TextView pointLabel;
    TextView useButton;
    TextView getButton;
    TextView rewardButton;

    /**
     * Balance from the last successful history load. handleQrContent and onActivityResult refuse a
     * spend larger than this.
     */
    int currentPoint;
    /**
     * Stays false until a history load succeeds, so the reward button does nothing before the
     * balance is known.
     */
    boolean canUseReward = false;
    /**
     * Set by the two scan buttons before scanning: true (get button) treats the scan as a receipt
     * to save, false (use button) treats it as a point spend.
     */
    boolean rewardMode = false;
    /**
     * Card thumbnail filled by CardImageTarget; showUsedDialog draws it into the receipt when it
     * has arrived.
     */
    Bitmap cardImage;
    View rootView;
    /**
     * Receipt view and its code, held while the storage permission request (code 1247) is pending,
     * so onRequestPermissionsResult can save them afterwards.
     */
    View receiptView;
    String receiptCode;

    /**
     * Confirm dialog currently shown, kept so dismissConfirmFor can close it when the matching
     * transaction is reported.
     */
    private AlertDialog confirmDialog = null;
    /**
     * Transaction id of the pending result shown in onCreateView; compared in dismissConfirmFor.
     */
    String transactionId;
    View reloadLayout;

    TextView noHistoryText;
    PointHistoryAdapter historyAdapter;
    MyRecyclerView historyList;

    /**
     * A QR that arrived before the balance was loaded. onLoadFinished runs it through
     * handleQrContent once, after currentPoint is set, then clears both fields.
     */
    boolean pendingQrCheck = false;
    String pendingQr = null;

    /**
     * Optional; null when the activity is not a PointList, so each use is null-checked.
     */
    PointList pointListener = null;

    /**
     * Callbacks for loader id 3, replaced by each showConfirmUseDialog call.
     */
    PointUseLoader useLoader;

    /**
     * Content view of the card-number dialog. It is inflated once and reused, so it must be
     * detached from any old parent before being set again.
     */
    View codeDialogView;

    AlertDialog qrAlert;

    ImageView creditPassIcon;

    EditText firstCodeInput;
    EditText secondCodeInput;
    EditText thirdCodeInput;
    MaskEditText thaiIdInput;

    private SwipeRefreshLayout swipeContainer;

    /**
     * Loader id for point history. Ids 2 (card check) and 3 (point use) are written as literals
     * throughout.
     */
    static final int INIT_LOADER = 1;

    /**
     * onCreateView reads both arguments back; a null qr simply means no QR to handle.
     */
    public static PointFragment newInstance(String cardId, String qr) {
        PointFragment fragment = new PointFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_QR_PARAM, qr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mpoint, container, false);

        // Inflated with no parent here and only shown later, inside the dialog that PointUseLoader
        // opens when the server asks for card details.
        codeDialogView = inflater.inflate(R.layout.dialog_code, null);

        thaiIdInput = codeDialogView.findViewById(R.id.thaiid);
        firstCodeInput = codeDialogView.findViewById(R.id.credit_first);
        secondCodeInput = codeDialogView.findViewById(R.id.credit_second);
        thirdCodeInput = codeDialogView.findViewById(R.id.credit_third);
        thaiIdInput.addTextChangedListener(new MaskTextWatcher(thaiIdInput));

        creditPassIcon = codeDialogView.findViewById(R.id.ic_credit_pass);
        creditPassIcon.setVisibility(View.INVISIBLE);

        // Each code field gets its own watcher, and every watcher is also handed all three fields
        // and the pass icon, which starts invisible above.
        secondCodeInput.addTextChangedListener(new CodeInputWatcher(secondCodeInput, getActivity(), 2, false, firstCodeInput, secondCodeInput, thirdCodeInput, creditPassIcon));
        firstCodeInput.addTextChangedListener(new CodeInputWatcher(firstCodeInput, getActivity(), 4, true, firstCodeInput, secondCodeInput, thirdCodeInput, creditPassIcon));
        thirdCodeInput.addTextChangedListener(new CodeInputWatcher(thirdCodeInput, getActivity(), 4, false, firstCodeInput, secondCodeInput, thirdCodeInput, creditPassIcon));

        rootView = view;

        ImageButton filterButton = view.findViewById(R.id.filter);

        noHistoryText = view.findViewById(R.id.nohistory);

        // Uses the context stored in onAttach.
        filterMenu = new PopupMenu(context, filterButton);
        filterMenu.getMenuInflater().inflate(R.menu.filter_points, filterMenu.getMenu());
        filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // The spinner is turned on before the restart and turned off again in
                // onLoadFinished.
                setRefreshing(true);

                if (id == R.id.point_all) {
                    // A null filter means all history; reloadHistory then restarts the loader
                    // without args.
                    filterType = null;
                    reloadHistory();
                } else if (id == R.id.point_received) {
                    filterType = FILTER_ADDED;
                    reloadHistory();
                } else if (id == R.id.point_used) {
                    filterType = FILTER_USED;
                    reloadHistory();
                }

                return true;
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.show();
            }
        });

        swipeContainer = view.findViewById(R.id.swipe_container);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.accent));
        // Replaces the single-colour scheme set on the line above, so these four colours are the
        // ones used.
        swipeContainer.setColorSchemeResources(R.color.accent,
                R.color.accent,
                R.color.accent,
                android.R.color.white);

        swipeContainer.setOnRefreshListener(this);

        // Arguments are always set by newInstance; a fragment built another way would fail here.
        cardId = getArguments().getString(ARG_CARD_ID);
        qrParam = getArguments().getString(ARG_QR_PARAM);

        reloadLayout = view.findViewById(R.id.reload_layout);

        pointText = view.findViewById(R.id.point_point);
        pointLabel = view.findViewById(R.id.point_label);

        // Tapping the balance opens the online card image screen for this card, passing the id
        // under "cardid".
        pointText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OnlineCardImageActivity.class);
                Bundle args = new Bundle();
                args.putString("cardid", cardId);
                intent.putExtras(args);
                startActivity(intent);
            }
        });

        historyList = view.findViewById(R.id.point_history);

        // Creates loader 1 or, if it already exists, reuses it and its data; this fragment
        // receives the result in onLoadFinished.
        getLoaderManager().initLoader(INIT_LOADER, null, this);

        // A result the activity held for this card. When present it holds "point", "tid" and
        // "remark" and triggers the confirm dialog below.
        Bundle args = cardInfo.getPendingResult();

        historyList.setNestedScrollingEnabled(true);

        useButton = view.findViewById(R.id.point_use_buttonn);
        rewardButton = view.findViewById(R.id.point_get_rewardn);
        rewardButton.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.ic_point_reward), null, null, null);
        // Enabled in onLoadFinished once a balance has loaded.
        rewardButton.setEnabled(false);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current balance goes to RewardActivity as "item_point" along with the card
                // id.
                if (canUseReward) {
                    Intent intent = new Intent(getActivity(), RewardActivity.class);
                    intent.putExtra("item_id", cardId);
                    intent.putExtra("item_point", currentPoint);
                    startActivity(intent);
                }
            }
        });
        getButton = view.findViewById(R.id.point_get_buttonn);
        getButton.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.ic_point_get), null, null, null);
        useButton.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.ic_point_use), null, null, null);

        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The use button scans for a point spend.
                rewardMode = false;
                startQrScan(PointFragment.this);
            }
        });

        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The get button scans a receipt to save, handled in onActivityResult.
                rewardMode = true;
                startQrScan(PointFragment.this);
            }
        });

        Log.d("mymy try to use point", pointText + ";");
        // Only when the activity had a pending result. The dialog cannot be cancelled, so the user
        // must answer yes or no.
        if (args != null) {

            int point = args.getInt("point");
            String transactionId = args.getString("tid");
            String remark = args.getString("remark");
            Log.d("mymy try to use point show", point + ";");

            // Kept so a later dismissConfirmFor with this same serial can close the dialog.
            this.transactionId = transactionId;
            String msg = context.getString(R.string.confirm_use_point_alert, point, remark);

            confirmDialog = new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.yes), new ReloadDialogListener(this))
                .setNegativeButton(getString(android.R.string.no), new CancelClickListener(this))
                .show();
        }

        return view;
    }

    /**
     * Static helper taking the fragment explicitly. Without camera permission it either shows a
     * rationale snackbar or asks through the activity with request code 1235, and no scan starts.
     * The answer goes to the activity's callback, since this fragment's own handler acts only on
     * 1247. With permission granted it drops loaders 2 and 3 and opens the scanner for a result.
     */
    static void startQrScan(PointFragment fragment) {
        if (fragment.context.checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (((Activity)fragment.context).shouldShowRequestPermissionRationale(
                    android.Manifest.permission.CAMERA)) {
                // In this branch no permission request is made; the user is only told why the
                // camera is needed.
                AppUtils.showPermissionSnackbar(fragment.getView(), "For qr scan please allow camera permission", fragment.context);
            } else {

                // No explanation needed, we can request the permission.
                ((Activity)fragment.context).requestPermissions(
                        new String[]{android.Manifest.permission.CAMERA},
                        1235);
            }
        } else {
            // Permission has already been granted
            fragment.getLoaderManager().destroyLoader(2);
            // Any card-check or point-use load still held is discarded before a new scan, so an
            // old result cannot arrive after the new one.
            fragment.getLoaderManager().destroyLoader(3);
            // Start qr scan cancel old task
            Intent intent = new Intent(fragment.context, QrScannerActivity.class);
            intent.putExtra("arg_title", fragment.getString(R.string.scan_qr_ticket));
            // onActivityResult handles the reply without checking the request code, so any result
            // that carries extras is processed.
            fragment.startActivityForResult(intent, 120);
        }
    }

    /**
     * Builds the PointUseLoader right away, and its constructor already starts the card thumbnail
     * and reward image downloads. Only the yes button starts the spend itself on loader 3. No does
     * nothing, and the image loads already begun are left to finish.
     */
    public void showConfirmUseDialog(int pointValue, String pointId, String pointCard, String tid, String remark, String cardName) {
        Log.d("mymy try to use point show", pointValue + ";");
        // showUsedDialog later receives remarkText, cardNameText and tidText in that order.
        useLoader = new PointUseLoader(pointValue, pointId, pointCard, getContext(), remark, cardName, tid);

        // The message shows the tid; callers from handleQrContent pass the same field as both tid
        // and remark.
        String msg = context.getString(R.string.confirm_use_point_alert, pointValue, tid);

        confirmDialog = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("mymy try to use point show 2", "back;");
                        // Progress is shown only when the activity implements PointList;
                        // onLoadFinished or onResourceReady hides it.
                        if (pointListener != null) {
                            pointListener.createProgress();
                        }
                        LoaderManager loaderManager = getLoaderManager();
                        // Destroying id 3 first makes initLoader create a new loader with this
                        // useLoader, instead of reusing an earlier one and its data.
                        loaderManager.destroyLoader(3);
                        loaderManager.initLoader(3, null, useLoader);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Glide target that keeps the loaded card thumbnail bitmap in cardImage.
     */
    class CardImageTarget extends SimpleTarget {

        public CardImageTarget() {
        }

        @Override
        public void onResourceReady(Object data, Transition transition) {
            Bitmap bitmap = (Bitmap) data;
            cardImage = bitmap;
        }
    }

    /**
     * Serves both as the Glide target for the reward image and as the callbacks for loader 3.
     * Either the server result or the image can arrive first, and whichever comes second shows the
     * receipt. If the image comes first, rewardImage is set and onLoadFinished shows the dialog.
     * If the result comes first, imageLoaded, resultId and resultOk are kept and onResourceReady
     * shows it.
     */
    class PointUseLoader extends SimpleTarget implements LoaderManager.LoaderCallbacks<Bundle> {

        Context loaderContext;

        String pointId;
        String pointCard;
        int pointValue;
        /**
         * Extra card details sent with the spend. Both must be non-empty to be sent, and they are
         * cleared after a successful result.
         */
        String pendingSerial;
        String pendingRemark;
        String remarkText;
        String cardNameText;
        String tidText;

        Drawable rewardImage;

        boolean imageLoaded = false;
        boolean resultOk = true;
        String resultId = "";

        AlertDialog addinDialog = null;

        /**
         * Outer fragment, used by the listeners that are given this callbacks object.
         */
        final PointFragment fragment = PointFragment.this;

        /**
         * The cardId parameter is the card number (without the prefix), used in the reward URL and
         * for the loader. The provider lookup below uses the fragment's own cardId.
         */
        PointUseLoader(int value, String id, String cardId, Context context, String remark, String cardName, String tid) {
            pointId = id;
            pointCard = cardId;
            pointValue = value;
            loaderContext = context;
            remarkText = remark;
            cardNameText = cardName;
            tidText = tid;

            StringBuilder urlbuilder = new StringBuilder();
            // Reward image URL, e.g. card number 42 and point id P7 give BASE_URL +
            // "client/getappimg/42/pointproduct/P7/".
            urlbuilder.append(ApiConfig.BASE_URL).append("client/getappimg/")
                    .append(cardId).append("/pointproduct/").append(id).append("/");
            String url = urlbuilder.toString();

            // Remote-config "image_version" feeds the Glide signature, so changing that value
            // makes cached thumbnails be fetched again.
            final Long version = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("image_version");

            final RequestOptions cacheOption = new RequestOptions()
                    .signature(new MediaStoreSignature("image", version, 0))
                    .transform(new ImageTransformation(PointFragment.this.context));

            // This builder, with the signature and transformation, is used only for the card
            // thumbnail; the reward image request further down applies neither.
            com.bumptech.glide.RequestBuilder<Bitmap> glide = com.bumptech.glide.Glide.with(PointFragment.this.context)
                    .asBitmap()
                    .apply(cacheOption);

            // The display density is cast to int in the URL, so 2.75 becomes 2.
            float density = getResources().getDisplayMetrics().density;
            // Reads the card row to build the thumbnail URL; only level_id, thumb_id and
            // img_update are used.
            Cursor cursor = getContext().getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{"level_id", "img_update", "name", "status", "card_type", "thumb_id", "unread_feeds",
                            "card_id", "card_description", "pin", "created", "expire_date", "nears"},
                    "card_id like ?", new String[]{PointFragment.this.cardId}, null);
            cursor.moveToFirst();
            String levelKey = cursor.getString(cursor.getColumnIndex("level_id"));
            String thumbId = cursor.getString(cursor.getColumnIndex("thumb_id"));
            String updated = cursor.getString(cursor.getColumnIndex("img_update"));
            StringBuilder thumbUrlbuilder = new StringBuilder();
            thumbUrlbuilder.append(ApiConfig.BASE_URL).append(thumbId).append("/");
            thumbUrlbuilder.append((int)density).append("/").append(updated);
            String thumbImageUrl = thumbUrlbuilder.toString();
            // A level is appended unless it is null, empty or "0". For example thumb "t5", density
            // 3.0, update "77" and level "2" give BASE_URL + "t5/3/77?level=2".
            if (levelKey!= null && !levelKey.isEmpty() && !levelKey.contentEquals("0")) {
                thumbImageUrl = thumbImageUrl + "?level=" + levelKey;
            }
            glide
                    .load(thumbImageUrl)
                    .into(new CardImageTarget());

            // Blocks the calling thread for one second between starting the thumbnail load and
            // starting the reward image load.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Glide delivers the reward image to onResourceReady of this object.
            com.bumptech.glide.Glide.with(PointFragment.this.context)
                    .asBitmap()
                    .load(url)
                    .into(PointUseLoader.this);
        }

        /**
         * Stores the reward image. The dialog is shown here only when the server result has
         * already come in; otherwise onLoadFinished will show it, since rewardImage is now set.
         */
        @Override
        public void onResourceReady(Object data, Transition transition) {
            Bitmap bitmap = (Bitmap) data;
            rewardImage = new BitmapDrawable(getResources(), bitmap);
            if (imageLoaded) {
                if (pointListener != null) {
                    pointListener.dismisProgress();
                }
                // Uses the result that onLoadFinished stored, because the image arrived last.
                showUsedDialog(PointFragment.this, pointValue, resultOk, resultId, rewardImage, remarkText, cardNameText, tidText);
                reloadHistory();
            }
        }

        /**
         * Sends the card details only when both are non-empty; in any other case both go as null,
         * so a half-filled pair is never sent.
         */
        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            if (pendingSerial == null || pendingSerial.isEmpty() || pendingRemark == null || pendingRemark.isEmpty()) {
                return new PointUseDataLoader(loaderContext, pointId, pointCard, null, null);
            } else {
                return new PointUseDataLoader(loaderContext, pointId, pointCard, pendingSerial, pendingRemark);
            }
        }

        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
            // Destroyed at once so the next spend creates a new loader rather than redelivering
            // this result.
            getLoaderManager().destroyLoader(3);
            if (pointListener != null) {
                pointListener.dismisProgress();
            }

            // Success. imageLoaded tells onResourceReady that the result is in, and the pending
            // card details are cleared so they are not sent with the next spend.
            if (data != null && data.getBoolean("status")) {
                imageLoaded = true;
                pendingSerial = null;
                pendingRemark = null;

                if (rewardImage != null) {
                    showUsedDialog(PointFragment.this, pointValue, data.getBoolean("status"), data.getString("id"), rewardImage, remarkText, cardNameText, tidText);
                    reloadHistory();
                } else {
                    // Image not here yet: keep the result for onResourceReady to show.
                    resultId = data.getString("id");
                    resultOk = data.getBoolean("status");
                }
            } else if (data != null && data.getBoolean("addin")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                ViewGroup parentViewGroup = (ViewGroup) codeDialogView.getParent();

                if (parentViewGroup != null) {
                    // A view can have only one parent, so the shared dialog view is removed from
                    // the dialog it was last shown in.
                    parentViewGroup.removeView(codeDialogView);
                }

                builder.setView(codeDialogView);

                addinDialog = builder
                        .setPositiveButton("OK", new NoOpDialogListener(this))
                .setNegativeButton("Cancel",null).show();

                // Replacing the button's click listener after show means AlertDialog's automatic
                // dismiss on click no longer happens; the dialog stays open for that listener to
                // handle.
                addinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CardNumberSubmitListener(this));
            } else {
                // Any other reply, such as a false status without the addin flag, shows the
                // server's "msg" text.
                String msg = data.getString("msg");
                AppUtils.showMessage(msg, getActivity());
            }
        }

        @Override
        public void onLoaderReset(Loader<Bundle> loader) {

        }
    }

    /**
     * Closes the confirm dialog only when the serial equals the stored transactionId; a null
     * serial is ignored.
     */
    public void dismissConfirmFor(String serial) {
        if (serial != null && serial.contentEquals(transactionId)) {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
    }

    /**
     * Static; everything comes through the fragment argument. On success it builds a receipt view
     * and saves it as an image, asking for storage permission if needed. It then always shows the
     * QR alert. The alert's text views are looked up after show(), because the dialog's content
     * exists only once it has been shown.
     */
    static void showUsedDialog(PointFragment fragment, int pointValue, boolean result, String id, Drawable rewardImage, String rewardName, String cardName, String tid) {
        String dialogTitle = null;
        String dialogBody = null;
        String buttonText = null;

        // Seconds since the epoch, cast to int, for the receipt date.
        int savedTime =  (int) (System.currentTimeMillis() / 1000L);


        if (result) {
            dialogTitle = fragment.getResources().getString(R.string.activity_coupon_alert_use_point_successful_title);
            dialogBody = fragment.getResources().getString(R.string.activity_coupon_alert_use_point_successful_msg);
            // Create view
            View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.reward_used, null);
            ImageView imageViewReward = view.findViewById(R.id.img_reward);
            imageViewReward.setImageDrawable(rewardImage);
            ImageView imageViewCard = view.findViewById(R.id.img_card);
            TextView textViewRewardName = view.findViewById(R.id.reward_name);
            TextView textViewCardName = view.findViewById(R.id.card_name);
            TextView textViewRewardId = view.findViewById(R.id.reward_code);
            TextView textViewUserName = view.findViewById(R.id.reward_username);
            TextView textViewDescription = view.findViewById(R.id.tv_description_detail);
            TextView textViewSuccess = view.findViewById(R.id.tv_use_coupon_success);
            textViewDescription.setText(tid);
            textViewSuccess.setText(String.format(fragment.getString(R.string.used_reward_successfully), pointValue));
            TextView textViewSavedDate = view.findViewById(R.id.coupon_date);
            ImageView imageViewRewardQrCode = view.findViewById(R.id.img_qrcode);
            // The receipt QR encodes the result id; "" + id turns a null id into the text "null".
            imageViewRewardQrCode.setImageBitmap(QrCodeGenerator.generate("" + id, 800));
            textViewDescription.setText(tid);
            if (fragment.cardImage != null) {
                imageViewCard.setImageBitmap(fragment.cardImage);
                Log.d("cardimage ", imageViewCard.getWidth() + ";" + imageViewCard.getHeight());
            }
            textViewRewardName.setText(rewardName);
            textViewCardName.setText(cardName);
            textViewRewardId.setText(id);
            textViewUserName.setText(AppUtils.getUserName(fragment.context));
            textViewSavedDate.setText(AppUtils.formatDate(savedTime, fragment.getResources().getConfiguration().locale));

            // With storage permission the receipt is saved at once. Without it there are two
            // paths: a rationale snackbar (nothing saved), or the view is stashed and a request is
            // made with code 1247.
            if (fragment.context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AppUtils.saveViewImage(fragment.getContext(), fragment.rootView, view, fragment.getString(R.string.savereceipt), fragment.cardId, "Saved an image for transaction " + id + "(used points)");
            } else {
                if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AppUtils.showPermissionSnackbar(fragment.getView(), "For save image please enable storage permission", fragment.context);
                } else {
                    // You can directly ask for the permission.
                    fragment.receiptView = view;
                    fragment.receiptCode = id;
                    fragment.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }
            }
            if (id != null) {
                // Puts an HTML code line into the success message, e.g. id "X9" gives
                // "<br>\n<p><b>Code :</b>X9</p>"; with no id a single space fills the slot.
                dialogBody = String.format(dialogBody, "<br>\n<p><b>Code :</b>" + id + "</p>");
            } else {
                dialogBody = String.format(dialogBody, " ");
            }
            buttonText = fragment.getResources().getString(R.string.done);
        } else {
            dialogTitle = fragment.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            dialogBody = fragment.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            buttonText = fragment.getResources().getString(R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getContext());
        builder.setTitle(dialogTitle);

        LayoutInflater inflater = (LayoutInflater) fragment.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_custom_alert_layout,  null);
        ImageView qrImage = layout.findViewById(R.id.image_alert_qrcode);
        builder.setView(layout);
        if (id != null) {
            qrImage.setImageBitmap(QrCodeGenerator.generate(id, 800));
        }

        fragment.qrAlert =  builder.create();
        // Transparent window background so only the custom layout's own shape shows.
        fragment.qrAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        fragment.qrAlert.show();
        // These views belong to dialog_custom_alert_layout and can be found only after show() has
        // installed it.
        TextView textViewWereSuccess = fragment.qrAlert.findViewById(R.id.tv_were_success);
        textViewWereSuccess.setText(String.format(fragment.getText(R.string.used_point_successfully).toString(), pointValue));
        TextView textViewCode = fragment.qrAlert.findViewById(R.id.tv_coupon_code_use);
        textViewCode.setText("Code: " + id);
        Button doneButton = fragment.qrAlert.findViewById(R.id.bt_done);
        // DoneClickListener is given the fragment; qrAlert is stored on the fragment as well.
        doneButton.setOnClickListener(new DoneClickListener(fragment));
    }

    /**
     * Null-safe, because reloadHistory and the menu can run before onCreateView has set
     * swipeContainer.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(refreshing);
        }
    }

    private String qrParam = null;
    private String filterType = null;

    /**
     * Callbacks for loader id 2, which checks a transaction id and confirm value. A true result
     * reloads history. The loader is destroyed after any result, so the next check starts a new
     * one.
     */
    class CardCheckLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        String tid;
        String confirm;

        public CardCheckLoaderCallbacks(String tid, String confirm) {
            this.tid = tid;
            this.confirm = confirm;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new CardCheckLoader(getActivity(), tid, confirm);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            // A null or false result leaves the history as it is.
            if (result != null && result) {
                reloadHistory();
            }

            getLoaderManager().destroyLoader(2);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }

    /**
     * Runs on each start or restart of loader 1. The label shows a grey loading text until
     * onLoadFinished replaces it. The "filter" arg, when given, narrows the history.
     */
    @Override
    public Loader<PointHistoryResult> onCreateLoader(int id, Bundle args) {
        pointLabel.setText(getString(R.string.loading));
        pointLabel.setTextColor(Color.parseColor("#aaaaaa"));

        if (args != null) {
            String type = args.getString("filter");
            return new PointHistoryLoader(getActivity(), cardId, type);
        } else {
            return new PointHistoryLoader(getActivity(), cardId, null);
        }
    }

    /**
     * Same as the granted branch of startQrScan, but without a camera permission check.
     */
    public void scanQr() {
        getLoaderManager().destroyLoader(2);
        // Start qr scan cancel old task
        getLoaderManager().destroyLoader(3);
        Intent intent = new Intent(context, QrScannerActivity.class);
        intent.putExtra("arg_title", getString(R.string.scan_qr_ticket));
        startActivityForResult(intent, 120);
    }

    /**
     * Does nothing before cardId is set in onCreateView, such as an early setUserVisibleHint call.
     * restartLoader drops the old load and its data, so the label and list are rebuilt from the
     * new result.
     */
    public void reloadHistory() {
        if (cardId != null) {
            LoaderManager ldm = getLoaderManager();
            if (filterType == null) {
                ldm.restartLoader(INIT_LOADER, null, this);
            } else {
                Bundle args = new Bundle();
                args.putString("filter", filterType);
                ldm.restartLoader(INIT_LOADER, args, this);
            }
        }
    }

    public void handleQrContent(String result) {
        if (result.length() > 9 && "ldcd://UP".equalsIgnoreCase(result.substring(0, 9))) {
            Log.d("mymy qr scaning check3 member", "yoyo");
            String qr = result.substring(10);
            String[] qrcodes = qr.split(":");

            // Parsing and printing the number again removes leading zeros, so "C00042" gives "42"
            // and matches the card id "OL42".
            String cardNumber = String.valueOf(Integer.valueOf(qrcodes[0].substring(1)));

            String pointId = qrcodes[1];

            String remark = qrcodes[3];
            String cardName = cardInfo.getCardTitle();
            String tid = qrcodes[3];
            Log.d("mymy qr scaning check4 remark", new StringBuilder().append(cardName).append(";").append(tid).append(";").append(cardNumber).append(";").append(cardId).toString());
            int point = Integer.valueOf(qrcodes[2]);

            // The spend must not exceed the loaded balance, and the QR's card must be this
            // fragment's card; otherwise a message is shown and no dialog opens.
            if (point <= currentPoint) {
                if (cardId.contentEquals("OL" + cardNumber)) {
                    // Here will be open dialog to confirm
                    showConfirmUseDialog(point, pointId, cardNumber, tid, remark, cardName);
                } else {
                    AppUtils.showMessage("Wrong Card", getActivity());
                }
            } else {
                AppUtils.showMessage(context.getString(R.string.not_enough_point), getActivity());
            }
        } else {
            AppUtils.showMessage("Wrong QR", context);
        }
    }

    @Override
    public void onLoadFinished(Loader<PointHistoryResult> loader, PointHistoryResult data) {
        // Any result hides the reload view and stops the refresh spinner, whether or not the load
        // succeeded.
        reloadLayout.setVisibility(View.GONE);
        setRefreshing(false);

        if (data.success) {
            List historyDatas = data.histories;
            // Formatted with the default locale, e.g. 1200 shows as "1,200" in an English locale.
            pointText.setText(NumberFormat.getInstance().format(data.point));
            pointText.setTextColor(Color.BLACK);
            int expirePoint = data.expirePoint;

            String baseLabel = getString(R.string.current_point_label);
            // One specific card id gets its own balance label text.
            if (cardId.contentEquals("OL171")) {
                baseLabel = getString(R.string.aurora_point_show);
            }

            int addColor = ResourcesCompat.getColor(getResources(), R.color.color_filter_add, null);
            int useColor = ResourcesCompat.getColor(getResources(), R.color.color_filter_use, null);

            // With no filter the label shows the base text, or an expiring-points warning in the
            // use colour when expirePoint is non-zero.
            if (filterType == null) {
                if (expirePoint == 0) {
                    pointLabel.setText(baseLabel);
                    pointLabel.setTextColor(Color.BLACK);
                } else {
                    pointLabel.setText(getResources().getString(R.string.expire_point_label, NumberFormat.getInstance().format(expirePoint)));
                    pointLabel.setTextColor(useColor);
                }
            } else if (filterType.contentEquals(FILTER_ADDED)) {
                if (expirePoint == 0) {
                    pointLabel.setText(R.string.received_point_label);
                    pointLabel.setTextColor(addColor);
                    pointText.setText("+" + NumberFormat.getInstance().format(data.point));
                    pointText.setTextColor(addColor);
                } else {
                    pointLabel.setText(getResources().getString(R.string.expire_point_label, NumberFormat.getInstance().format(expirePoint)));
                    pointLabel.setTextColor(useColor);
                }
            } else if (filterType.contentEquals(FILTER_USED)) {
                pointText.setTextColor(useColor);
                if (data.point > 0) {
                    pointText.setText("-" + NumberFormat.getInstance().format(data.point));
                } else {
                    pointText.setText(NumberFormat.getInstance().format(data.point));
                }

                pointLabel.setText(R.string.used_point_label);
                pointLabel.setTextColor(useColor);
            }

            Log.d("mymy qr scaning check point", currentPoint + ";");
            // Takes data.point whatever the filter is, and the spend checks compare against it.
            currentPoint = data.point;
            canUseReward = true;
            rewardButton.setEnabled(true);

            // A QR held from onAttach or onViewCreated is handled only now, after currentPoint is
            // set, so its point check uses the loaded balance. The flag is cleared before the
            // call, so the QR is handled once.
            if (pendingQrCheck && pendingQr != null) {
                pendingQrCheck = false;
                handleQrContent(pendingQr);
                pendingQr = null;
            }

            // A non-empty list gets a new adapter and an empty list shows the no-history text; a
            // null list leaves the current views as they are.
            if (historyDatas != null && historyDatas.size() > 0) {
                Log.d("mymy onloadfinished", "yoyo0");

                Log.d("mymy onloadfinished", "yoyo1" + historyDatas.size());
                historyAdapter = new PointHistoryAdapter(context, historyDatas);
                historyList.setVisibility(View.VISIBLE);
                historyList.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                noHistoryText.setVisibility(View.GONE);
            } else if (historyDatas != null && historyDatas.size() == 0){
                historyList.setVisibility(View.GONE);
                noHistoryText.setVisibility(View.VISIBLE);
            }
        } else {
            // On failure only the label changes; the balance, the list and the reward button keep
            // their old state.
            pointLabel.setTextColor(Color.RED);
            pointLabel.setText(getString(R.string.MSG_NETWORK_ERROR));
        }
    }

    @Override
    public void onLoaderReset(Loader<PointHistoryResult> loader) {

    }

    /**
     * Swipe refresh restarts the history load, which keeps its current filter.
     */
    @Override
    public void onRefresh() {
        setRefreshing(true);
        reloadHistory();
    }

    /**
     * Stores the context and the required CardInformationInterface. It also reads any QR from the
     * host; the cast to CardHomeActivity is unconditional, so any other host throws here. A
     * non-null QR is marked pending for onLoadFinished.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            cardInfo = (CardInformationInterface)activity;
        } catch (ClassCastException e) {
            // A clear message in place of the bare cast failure when the host lacks the interface.
            throw new ClassCastException(activity.toString() + " must implements CardInformationInterface");
        }

        if (activity instanceof PointList) {
            pointListener = (PointList) activity;
        }

        String qr = ((CardHomeActivity)activity).getQrArg();

        pendingQr = qr;

        if (pendingQr != null) {
            Log.d("mymy qr", pendingQr);
            pendingQrCheck = true;
        } else {
            Log.d("mymy qr", "null");
        }
    }

    /**
     * Each time the fragment becomes visible the history is reloaded; reloadHistory skips this
     * while cardId is still null.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            reloadHistory();
        }
    }

    /**
     * The scanner returns either a structured "code" or raw "content" text; a non-empty code is
     * used first. In reward mode the result is saved as a receipt, and in spend mode it leads to
     * the confirm dialog. Results without extras do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("mymy qr scaning check", requestCode + ";" + resultCode);
        if (data != null) {
            Bundle result =  data.getExtras();
            String content = null;
            String code = null;
            if (result != null) {
                content = result.getString("result");
                code = result.getString("code");
            }

            if (code != null && !code.isEmpty()) {
                String[] qrc = code.split(":");
                String remark = "";

                // The remark is the sixth ':'-field. It stays empty when there are five or fewer.
                if (qrc != null && qrc.length > 5) {
                    remark = qrc[5];
                }

                if (rewardMode) {
                    // The host activity must implement CardEvents.CardEventListener for this cast;
                    // the whole code string is sent as the serial.
                    ReceiptSaveTask receiptTask = new ReceiptSaveTask(getActivity(), (CardEvents.CardEventListener)getActivity());
                    Bundle args = new Bundle();
                    args.putString("serial", code);
                    args.putString("cardId", cardId);
                    receiptTask.execute(args);
                } else {
                    // Here use point function
                    String cardNumber = cardId.replace("OL", "");
                    String tid = "Code";
                    Log.d("mymy qr scaning check3 member", "yoyo");
                    Log.d("mymy qr scaning check4 remark", new StringBuilder().append(tid).append(";").append(cardNumber).append(";").append(cardId).toString());
                    // This path carries no point amount, so -1 is passed on to the confirm dialog
                    // and the balance check.
                    int point = -1;

                    if (point <= currentPoint) {
                        if (cardId.contentEquals("OL" + cardNumber)) {
                            String cardName = "";
                            String where = " card_id like ? ";
                            String[] selectionArgs = { cardId };
                            String[] projection = { "name" };
                            // The card name is looked up from the card provider by card id and
                            // stays "" when no row matches.
                            Cursor c = getActivity().getContentResolver().query(CardProvider.CARDS_URI, projection, where, selectionArgs, null);
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                cardName = c.getString(0);
                            }

                            // The whole scanned code is passed as the point id, and the literal
                            // "Code" as the tid.
                            showConfirmUseDialog(point, code, cardNumber, tid, remark, cardName);
                        } else {
                            AppUtils.showMessage("Wrong Card", getActivity());
                        }
                    } else {
                        AppUtils.showMessage(context.getString(R.string.not_enough_point), getActivity());
                    }
                }
            } else {
                if (content != null) {
                    if (rewardMode) {
                        // Receipt QR content must start with "TK". The serial is the second
                        // ':'-field, so "TK:AB12:x" gives "AB12". Plain "TK" with no serial is a wrong QR.
                        if (content.startsWith("TK") && content.split(":").length > 1) {
                            String serial = content.split(":")[1];
                            ReceiptSaveTask receiptTask = new ReceiptSaveTask(getActivity(), (CardEvents.CardEventListener)getActivity());
                            Bundle args = new Bundle();
                            args.putString("serial", serial);
                            args.putString("cardId", cardId);
                            receiptTask.execute(args);
                        } else {
                            AppUtils.showMessage("Wrong QR", context);
                        }
                    } else {
                        handleQrContent(content);
                    }
                }
            }
        }
    }

    /**
     * Drops any card-check (2) or point-use (3) loader still held, so a resume starts with neither
     * of them running.
     */
    @Override
    public void onResume() {
        super.onResume();
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(2);
        loaderManager.destroyLoader(3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the storage request made by showUsedDialog is handled; other request codes fall
            // through with no effect.
            case 1247: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Saves the receipt stashed in receiptView and receiptCode before the request
                    // was made.
                    AppUtils.saveViewImage(getContext(), rootView, receiptView, getString(R.string.savereceipt), cardId, "Saved an image for transaction " + receiptCode + "(used points)");
                } else {
                    AppUtils.showInfo("For save image please enable storage permission", context);
                }
                return;
            }
        }
    }

    /**
     * A QR from the arguments (read in onCreateView) is marked pending here, and it replaces any
     * QR that onAttach took from the activity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (qrParam != null && !qrParam.isEmpty()) {
            pendingQrCheck = true;
            pendingQr = qrParam;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
