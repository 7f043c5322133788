/*
 * Shows one coupon of a card: first from the locally cached coupon feed row read through the
 * content provider, then refreshed from the server by tasks run on a retained TaskFragment, whose
 * results all arrive in onPostExecute keyed by a "task" string. readCouponInfo is the hub. It
 * reads the cached row, sets shared fields (feedId, sourceId, passCode, the live window flags,
 * isUsed, isExpired) and drives the status icon, QR panels, use button and text colours.
 * refreshDetails and the use flow rely on that state. onCreate also routes sign-in links and
 * scanned deep links, some of them to other screens. Using a coupon runs confirmUseCoupon, then a
 * use task, then onPostExecute, which updates the cached count, loads two images in turn and ends
 * in showUsedSuccess with a receipt dialog.
 */
package com.synera.cards.client;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ImageVersionOptions;
import com.synera.cards.shwepalin.R;

import app.adapter.CouponUsageAdapter;
import com.bumptech.glide.signature.MediaStoreSignature;
import app.feed.TaskFragment;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import qr.QrCodeGenerator;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.ImageLoader;
import com.bumptech.glide.request.target.SimpleTarget;
import tasks.ReceiptSaveTask;
import tasks.CardEvents;
import tasks.CouponOtpTask;
import tasks.GetCouponDetailTask;
import tasks.UseCouponByCodeTask;
import tasks.UseCouponWithIdTask;
import time.DurationFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeConstants;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task results come back through the CardEventListener callbacks (onPreExecute, onPostExecute,
 * onCancelled). The activity is also a DialogInterface.OnClickListener whose onClick just
 * finishes, so it is passed as the close action for some alerts.
 */
public class CouponActivity extends BaseAppActivity implements CardEvents.CardEventListener, DialogInterface.OnClickListener {

    /**
     * These keys are used both for the launching intent's extras and for the saved instance state,
     * so callers that open this screen must use the same strings.
     */
    private static final String BUNDLE_KEY_FEEDID = "feedid";
    private static final String BUNDLE_KEY_CARDID = "cardid";
    private static final String BUNDLE_KEY_SOURCEID = "sourceid";

    /**
     * Set from the cached row's status in readCouponInfo and forced to false while a live window
     * is active. It stays null until readCouponInfo has run.
     */
    Boolean isUsed;
    private Boolean isExpired;

    private ContentResolver contentResolver;
    /**
     * Every network request in this class goes through this fragment, which is looked up by the
     * tag "task" or added in onCreate. Callers check it for null before executing a task.
     */
    private TaskFragment taskFragment;

    // member variables
    private String feedId = null;
    private String cardId = null;
    private String sourceId = null;
    private String detail = null;
    private String couponName = null;
    private String imageUrl;
    private String showUsage = null;
    /**
     * True from the moment the user confirms a use until the use result arrives. onPreExecute
     * shows the blocking "verifying" dialog only while this is set.
     */
    private boolean verifying = false;
    /**
     * isLive is set when the row has live_begin >= 0. isLiveActive means now is between liveBegin
     * and liveEnd, and isLiveCountdown means the start is still in the future. readCouponInfo only
     * sets these to true; isLiveActive is the only one it explicitly sets back to false, in the
     * expired-window case.
     */
    private boolean isLive = false;
    private boolean isLiveActive = false;
    private boolean isLiveCountdown = false;
    /**
     * Human-readable length of the live window, shown in the duration row and inserted into the
     * live confirmation message.
     */
    private String liveDuration = "";
    /**
     * Both are epoch seconds; liveEnd is derived in readCouponInfo from live_begin, duration and
     * duration_type.
     */
    private long liveBegin = 0;
    private long liveEnd = 0;
    /**
     * Pass code from the cached row, shown as "Ref:<code>" and encoded into the live QR image.
     */
    private String passCode = "";

    /**
     * Kept so that a new confirmation dismisses one that is still visible instead of stacking a
     * second dialog.
     */
    private AlertDialog confirmDialog;

    /**
     * The launching intent. Its data URI may carry a scanned ticket that refreshDetails turns into
     * a use confirmation; confirmUseCoupon clears that URI once the user confirms.
     */
    private Intent host;
    private Context context;

    ImageView feedImage;
    private ImageView shadowImage;
    ImageView couponStatusImage;
    private TextView progressMessage;
    View progressPanel;
    private View reconnectPanel;
    Button reconnectButton;

    private TextView receivedDateText;
    private TextView validDateText;
    private TextView durationText;
    private TextView durationLabel;
    private View durationLayout;
    private TextView totalText;
    private TextView availableLabel;
    private TextView availableText;
    private TextView couponRemaining;
    private TextView expiredDateText;
    private TextView expiredDateLabel;
    TextView detailText;
    private TextView useableDateText;
    private TextView useableDateLabel;
    private TextView useRange;
    private TextView usageTitle;

    private View dataLayout;
    private View dataLayout1;
    private View contentView;
    private View pendingView;
    private Button buttonVerify;
    private View buttonLive;

    private RecyclerView usageList;
    private ImageView generatedQrImage;
    private ImageView liveQrImage;
    private TextView livePassCode; // Label in Live

    /**
     * Request code for the scanner started from the use button; the scanned text comes back in
     * onActivityResult.
     */
    private static final int REQ_QRCODE = 90;
    /**
     * Static, so it is shared by every instance of this activity. dismisProgress guards the
     * dismiss because the dialog may belong to a window that is already gone.
     */
    public static ProgressDialog progressDialog;
    AlertDialog usedDialog;
    /**
     * Deep link from onCreate with "LI:" rewritten to "LI/"; openLoginActivity takes the username
     * from its path.
     */
    Uri uri = null;
    /**
     * pendingCode and pendingView hold a receipt that is waiting for the storage permission;
     * onRequestPermissionsResult saves it once the permission is granted.
     */
    private String pendingCode;

    /**
     * Card thumbnail captured during the use flow; showUsedSuccess shows it directly instead of
     * loading it again.
     */
    Bitmap coverBitmap;

    /**
     * Only one countdown runs at a time; updateActionButton cancels the old timer before starting
     * a new one.
     */
    CountDownTimer countDownTimer;

    /**
     * A colour matrix that writes the same weighted sum 0.3R + 0.3G + 0.33B into each of R, G and
     * B, copies alpha and adds no offsets, so the image turns gray. For pure red (255, 0, 0),
     * every channel becomes about 76.
     */
    private static final ColorFilter grayFilter;
    static {
        grayFilter = new ColorMatrixColorFilter(new float[]
                {
                        0.3f, 0.3f,  0.33f,  0.0f, 0.0f,
                        0.3f, 0.3f,  0.33f,  0.0f, 0.0f,
                        0.3f, 0.3f,  0.33f,  0.0f, 0.0f,
                        0.0f, 0.0f,  0.0f,  1.0f, 0.0f
                });
    }

    /**
     * Reads type_coupon of the first card row matching cardId and returns 0 when there is no such
     * row. Callers treat 0 like 3, so the use button is hidden.
     */
    private int getCouponType(){
        Cursor cc = contentResolver.query(CardProvider.CARDS_URI, new String[] {"type_coupon"}, "card_id like ? ",new String[] {cardId}, null);
        if(cc != null && cc.getCount() > 0){
            cc.moveToNext();
            return cc.getInt(0);
        }
        return 0;
    }

    /**
     * Picks one of three button states. A live active window shows the live button. A countdown
     * shows a disabled gray button with a timer or the start date. Otherwise the button is a
     * disabled gray label whose text names the first blocking reason, checked in this order: used,
     * expired, limited, day limited.
     */
    private void updateActionButton(boolean isExpired, boolean isUsed, boolean isLimited, boolean isDayLimited, boolean isPeriodLimited){
        if (isLiveActive) {
            buttonLive.setVisibility(View.VISIBLE);
            buttonVerify.setVisibility(View.GONE);
        }
        else if (isLiveCountdown) {
            // disable button
            buttonLive.setVisibility(View.GONE);
            buttonVerify.setEnabled(false);
            buttonVerify.setVisibility(View.VISIBLE);
            buttonVerify.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_gray, null));
            // Epoch seconds, the same unit as liveBegin.
            long timenow = System.currentTimeMillis() / 1000;
            // set count down timer, if less than one day
            if (liveBegin-DateTimeConstants.SECONDS_PER_DAY < timenow) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = new CountDownTimer((liveBegin-timenow) * 1000, 1000) {
                    @Override
                    public void onFinish() {
                        // When the start time is reached, the coupon is fetched again with the
                        // progress panel shown, so readCouponInfo recomputes the state as live
                        // active.
                        countDownTimer = null;
                        requestCouponData(false);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Period pd = null;
                        // Above one hour, seconds are dropped from the label; under one hour they
                        // are shown. For example, 5,400,000 ms shows 1 hour 30 minutes, while
                        // 300,000 ms shows 5 minutes 0 seconds.
                        if (millisUntilFinished > DateTimeConstants.MILLIS_PER_HOUR) {
                            pd = new Period(0L, millisUntilFinished)
                                    .normalizedStandard(PeriodType.standard().withSecondsRemoved().withMillisRemoved());
                        } else {
                            pd = new Period(0L, millisUntilFinished)
                                    .normalizedStandard(PeriodType.standard().withMillisRemoved());
                        }
                        String durationText = DurationFormatter.forLocale(Locale.getDefault()).format(pd);
                        buttonVerify.setText(String.format(getString(R.string.live_start_label), durationText));
                    }
                };
                countDownTimer.start();
            }
            else {
                // formatDate takes epoch seconds as an int, hence the cast of liveBegin.
                buttonVerify.setText(String.format(getString(R.string.live_start_label), AppUtils.formatDate((int)liveBegin, Locale.getDefault())));
            }
        }
        else {
            // disable button
            buttonLive.setVisibility(View.GONE);
            buttonVerify.setEnabled(false);
            buttonVerify.setVisibility(View.VISIBLE);
            buttonVerify.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_gray, null));
            if (isUsed) {
                buttonVerify.setText(getResources().getString(R.string.activity_coupon_used));
            } else if (isExpired) {
                buttonVerify.setText(getResources().getString(R.string.activity_coupon_expired));
            } else if (isLimited) {
                buttonVerify.setText(getResources().getString(R.string.activity_coupon_limited));
            } else if (isDayLimited) {
                buttonVerify.setText(getResources().getString(R.string.activity_coupon_daylimited));
            } else if ( ! isPeriodLimited) {
                buttonVerify.setText(getResources().getString(R.string.activity_coupon_periodlimited));
            }
            // The click listener is removed so the disabled button does nothing even if a later
            // call enables it again.
            buttonVerify.setOnClickListener(null);
        }
    }

    /**
     * With a live window active, shows the live QR built from passCode and hides the normal QR
     * block. Otherwise it hides the live parts, and the argument decides whether the generated QR
     * and its data block are hidden (true) or shown (false).
     */
    private void updateLiveState(boolean isDayLimitedOrOther){
        // check if day limited, do not show QR
        if (isLiveActive) {
            liveQrImage.setVisibility(View.VISIBLE);
            buttonVerify.setVisibility(View.GONE);
            buttonLive.setVisibility(View.VISIBLE);
            generatedQrImage.setVisibility(View.GONE);
            dataLayout1.setVisibility(View.GONE);
            livePassCode.setVisibility(View.VISIBLE);
            livePassCode.setText(new StringBuilder().append("Ref:").append(passCode).toString());
            // loadQrImage also reads cardId, sourceId and feedId, so those must already be set
            // when this runs.
            loadQrImage(passCode, liveQrImage);
        }
        else {
            buttonVerify.setVisibility(View.VISIBLE);
            buttonLive.setVisibility(View.GONE);
            livePassCode.setVisibility(View.GONE);
            liveQrImage.setVisibility(View.GONE);
            if (!isDayLimitedOrOther) {
                generatedQrImage.setVisibility(View.VISIBLE);
                dataLayout1.setVisibility(View.VISIBLE);
            }
            else {
                generatedQrImage.setVisibility(View.GONE);
                dataLayout1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns buttonVerify into an enabled "use" button whose behaviour depends on the card's coupon
     * type. Types 0 and 3 hide it, types 1 and 4 confirm directly, and every other value opens the
     * QR scanner.
     */
    private void setupUseButton() {
        buttonVerify.setEnabled(true);
        buttonVerify.setText(R.string.activity_use_coupon);
        int coupontype = getCouponType();
        // Types 0, 1 and 2 never show the generated QR; types 3 and above leave that decision to
        // the caller.
        if (coupontype < 3) {
            // check if day limited, do not show QR
            updateLiveState(true);
        }

        // hide or enable the button by coupon type
        if (coupontype == 0 || coupontype == 3) {
            buttonVerify.setVisibility(View.GONE);
        } else {
            buttonVerify.setVisibility(View.VISIBLE);
            buttonVerify.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_default, null));
            // Use without scanning. Mode 0 makes the confirmation use the coupon by its id.
            if ((coupontype == 1) || (coupontype == 4)){   // use_without_qr
                buttonVerify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmUseCoupon(null,0);
                    }
                });
            } else {
                // Scanning path. The result returns in onActivityResult, which checks the scanned
                // source id against sourceId before confirming.
                buttonVerify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // initiate scanner activity for result
                        Intent qrIntent = new Intent(CouponActivity.this, QrScannerActivity.class);
                        startActivityForResult(qrIntent, REQ_QRCODE);
                    }
                });
            }
        }
    }

    /**
     * Returns null when feedId is unset or no cached row matches. Otherwise it fills a CouponInfo
     * with dates and counts and, as side effects, sets sourceId, detail, couponName, passCode, the
     * live fields, isUsed and isExpired, and updates the detail text, status icon, thumbnail, QR
     * panels, use button and colours. Later steps such as refreshDetails and the use handler read
     * these fields.
     */
    final CouponInfo readCouponInfo() {
        if (feedId == null) {
            return null;
        }
        // Column names must match the provider's table exactly, including "avaiable" as spelled
        // here and in the update in onPostExecute.
        Cursor c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"created", "expired", "image_url", "detail", "status", "source_id", "used", "limited", "useflag", "limit_no", "begin_date", "total", "avaiable", "duration", "duration_type", "pass_code", "live_begin","received"}, "feed_id like ? ", new String[]{feedId}, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            CouponInfo info = new CouponInfo();

            sourceId = c.getString(c.getColumnIndex("source_id"));
            detail = c.getString(c.getColumnIndex("detail"));
            couponName = getCardName(cardId);
            long live_begin = c.getLong(c.getColumnIndex("live_begin"));
            long duration = c.getLong(c.getColumnIndex("duration"));
            String duration_type = c.getString(c.getColumnIndex("duration_type"));
            passCode = c.getString(c.getColumnIndex("pass_code"));
            int received = c.getInt(c.getColumnIndex("received"));
            int expiredDate = c.getInt(c.getColumnIndex("expired"));
            int beginDate = c.getInt(c.getColumnIndex("begin_date"));
            int total = c.getInt(c.getColumnIndex("total"));
            int available = c.getInt(c.getColumnIndex("avaiable"));
            boolean isLimited = c.getInt(c.getColumnIndex("limited")) == 1;
            // Newlines become <br /> so they survive the HTML parse. Linkify then makes web
            // addresses, emails and phone numbers in the detail tappable.
            String newdetail = detail.replace("\n", "<br />");
            SpannableString concat = new SpannableString(Html.fromHtml(newdetail));
            Linkify.addLinks(concat, Linkify.ALL);
            Html.toHtml(concat);
            detailText.setText(concat);

            // "U" marks a used coupon; the use handler writes the same value when the available
            // count reaches zero.
            isUsed = c.getString(c.getColumnIndex("status")).equals("U");

            // live
            if (live_begin >= 0) {
                isLive = true;
                long timenow = System.currentTimeMillis()/1000;
                liveBegin = live_begin;
                // get end time
                if (duration_type.contentEquals("S")) {
                    liveEnd = live_begin + duration;
                    Period pd = null;
                    if (duration > DateTimeConstants.MILLIS_PER_HOUR) {
                        pd = new Period(live_begin*1000, (live_begin + duration)*1000, PeriodType.dayTime()).normalizedStandard(PeriodType.days());
                    }
                    else {
                        pd = new Period(live_begin*1000, (live_begin + duration)*1000, PeriodType.time()).normalizedStandard(PeriodType.standard().withMillisRemoved().withSecondsRemoved());
                    }
                    liveDuration = DurationFormatter.forLocale(Locale.getDefault()).format(pd);
                }
                else {
                    Date dStart = new Date(live_begin);
                    Calendar clStart = Calendar.getInstance();
                    clStart.setTimeInMillis(live_begin * 1000);
                    clStart.add(Calendar.DATE, ((int)duration-1));
                    clStart.set(Calendar.HOUR_OF_DAY, 23);
                    clStart.set(Calendar.MINUTE, 59);
                    clStart.set(Calendar.SECOND, 0);
                    clStart.set(Calendar.MILLISECOND, 0);
                    // save end date
                    Date dt= clStart.getTime();
                    liveEnd = dt.getTime() / 1000;
                    Log.d("mymy", "yoyo");
                    long liveend = live_begin+(duration*DateTimeConstants.SECONDS_PER_DAY);
                    Period pd = new Period(live_begin*DateTimeConstants.MILLIS_PER_SECOND, liveend*DateTimeConstants.MILLIS_PER_SECOND, PeriodType.dayTime()).normalizedStandard(PeriodType.days());
                    liveDuration = DurationFormatter.forLocale(Locale.getDefault()).format(pd);
                }
                long nowDateTime = timenow;
                // A zero start leaves all three live states off, so only isLive stays set.
                if (live_begin != 0) {
                    if (live_begin > nowDateTime) {
                        isLiveCountdown = true;
                    } else if (nowDateTime < liveEnd) {
                        isLiveActive = true;
                        // During an active window the coupon counts as unused, so confirmUseCoupon
                        // does not refuse it.
                        isUsed = false;
                        updateLiveState(true);
                    } else {
                        // live expired
                        isLiveActive = false;
                    }
                }
                updateQrVisibility();
            }
            // Reset here and set to true only in the expired branch of the status chain below.
            isExpired = false;

            // check day limit
            int useflag = c.getInt(c.getColumnIndex("useflag"));
            if (useflag != 0) {
                switch (useflag) {
                    // 127 has all seven bits set, 96 is Saturday (32) plus Sunday (64), and 31 is
                    // Monday through Friday (1 + 2 + 4 + 8 + 16).
                    case 127:
                        useableDateText.setText(getString(R.string.date_everyday));
                        break;
                    case 96:
                        useableDateText.setText(getString(R.string.date_weekend));
                        break;
                    case 31:
                        useableDateText.setText(getString(R.string.date_weekday));
                        break;
                    // Any other mask concatenates the day labels in Monday-to-Sunday order. For
                    // example, 5 = 1 + 4 gives the Monday label followed by the Wednesday label.
                    default:
                        String dayofweek = "";
                        if ((useflag & 1) == 1) {
                            dayofweek = dayofweek + getString(R.string.days_mon);
                        }
                        if ((useflag & 2) == 2) {
                            dayofweek = dayofweek + getString(R.string.days_tue);
                        }
                        if ((useflag & 4) == 4) {
                            dayofweek = dayofweek + getString(R.string.days_wed);
                        }
                        if ((useflag & 8) == 8) {
                            dayofweek = dayofweek + getString(R.string.days_thu);
                        }
                        if ((useflag & 16) == 16) {
                            dayofweek = dayofweek + getString(R.string.days_fri);
                        }
                        if ((useflag & 32) == 32) {
                            dayofweek = dayofweek + getString(R.string.days_sat);
                        }
                        if ((useflag & 64) == 64) {
                            dayofweek = dayofweek + getString(R.string.days_sun);
                        }
                        useableDateText.setText(dayofweek);
                        break;
                }
                useableDateText.setVisibility(View.VISIBLE);
                useableDateLabel.setVisibility(View.VISIBLE);
            }else {
                useableDateText.setVisibility(View.GONE);
                useableDateLabel.setVisibility(View.GONE);
            }
            // use range
            int limit_no = c.getInt(c.getColumnIndex("limit_no"));
            if (limit_no == 0)
                useRange.setText(getString(R.string.limit_nolimit));
            else
                useRange.setText(getString(R.string.limit_limit, String.valueOf(limit_no)));

            // bit of today's weekday in useflag (Monday = 1 ... Sunday = 64)
            Calendar currentCal = Calendar.getInstance();
            int day = currentCal.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers the days Sunday = 1 through Saturday = 7. Adding 5 modulo 7 maps
            // Monday (2) to 0 and Sunday (1) to 6, so 2^day gives the matching useflag bit: Monday
            // gives 1, Saturday (7) gives 32, Sunday gives 64.
            day = (day + 5) % 7;
            double p = Math.pow(2, day);
            int dayflag = (int) p;

            // True when today's bit is not set in useflag. With useflag 0 the AND is 0, so the
            // coupon also counts as day limited and the QR is hidden.
            boolean isDayLimitedOrOther = ! ((useflag & dayflag) == dayflag);
            // disable QR Generated IF day limited
            if (isDayLimitedOrOther) {
                updateLiveState(true);
            }
            if (isLimited) {
                availableText.setTextColor(Color.RED);
                availableLabel.setTextColor(Color.RED);
            }
            else {
                availableText.setTextColor(Color.argb(255, 117, 117, 117));
                availableLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }
            // The status chain runs in this order: live window, limited and unused, expiring soon
            // and unused, used, expired, normal. Only the expiring-soon and normal branches call
            // setupUseButton. The other branches load the thumbnail grayed (isDisabled true),
            // except live, which keeps colour.
            if (isLiveActive || isLiveCountdown) {
                String imageurl = c.getString(c.getColumnIndex("image_url"));
                loadThumbnail(imageurl, false);
                updateLiveState(true);
                couponStatusImage.setVisibility(View.GONE);
                couponStatusImage.setImageBitmap(null);
            }
            else if (!isUsed && isLimited) {
                // limited
                couponStatusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_limited, null));
                String imageurl = c.getString(c.getColumnIndex("image_url"));
                loadThumbnail(imageurl, true);
                updateLiveState(true);
            } else if (isExpiringSoon(expiredDate) && !isUsed) {
                couponStatusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_expire_soon, null));
                String imageurl = c.getString(c.getColumnIndex("image_url"));
                loadThumbnail(imageurl, false);
                setupUseButton();
                updateQrVisibility();
            } else if (isUsed) {
                couponStatusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_coupon_used, null));
                String imageurl = c.getString(c.getColumnIndex("image_url"));
                loadThumbnail(imageurl, true);
                updateLiveState(true);
            } else if (isExpired(expiredDate)) {
                isExpired = true;
                couponStatusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_coupon_expired, null));
                String imageurl = c.getString(c.getColumnIndex("image_url"));
                loadThumbnail(imageurl, true);
                updateLiveState(true);
            } else {
                // normal
                // check if new
                long timenow = System.currentTimeMillis() / 1000;
                // "New" badge for 86400 seconds (one day) after the coupon was received, and only
                // while unused.
                if ((timenow < (received + 86400L)) && !isUsed) {
                    couponStatusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_coupon_new, null));
                } else {
                    couponStatusImage.setVisibility(View.GONE);
                    couponStatusImage.setImageBitmap(null);
                }
                String imageurl = c.getString(c.getColumnIndex("image_url"));
                loadThumbnail(imageurl, false);
                setupUseButton();
                // Types 3 and above show the generated QR in the normal state and reload it; lower
                // types keep it hidden.
                if (getCouponType() >= 3) {
                    // check live
                    updateLiveState(false);
                    updateQrVisibility();
                } else {
                    // check day limited, do not show QR
                    updateLiveState(true);
                }
            }

            // True once the begin date has been reached. updateTextColors calls this isOverTime
            // and disables the button while it is false.
            boolean isPeriodTimeOut = (System.currentTimeMillis()/1000 >= beginDate);
            updateTextColors(isExpired, isUsed, isExpiringSoon(expiredDate), isLimited, isDayLimitedOrOther, isPeriodTimeOut);
            // A received coupon without an expiry date is given one at received + 31557600
            // seconds, which is 365.25 days.
            info.expiryTime = received > 0 && expiredDate <= 0 ? received + 31557600 : expiredDate;
            info.beginDate = beginDate;
            info.available = available;
            info.total = total;
            return info;
        }
        return null;
    }

    /**
     * Looks up the card name by card_id in the local cards table and, if nothing is found there,
     * by _id in the online cards table. Returns "" when neither has a row.
     */
    private String getCardName(String cardId) {
        String name = "";
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"name"}, " card_id like ? ", new String[]{cardId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(0);
            cursor.close();
        }
        if (name.isEmpty()) {
            cursor = resolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, " _id like ? ", new String[]{cardId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Makes sure feedId names a cached coupon row and returns whether one was found. The lookup is
     * by sourceId when set, otherwise by feedId. If feedId is already set, any matching row counts
     * as success. If not, the first active, unexpired row wins, and failing that the row with the
     * newest "created".
     */
    private boolean findFeedForSource() {
        // find feed_id
        Cursor c = null;
        if (sourceId != null) {
            c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id", "expired", "status", "created", "begin_date"}, "source_id like ? ", new String[]{sourceId}, null);
        } else if (feedId != null) {
            c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id", "expired", "status", "created", "begin_date"}, "feed_id like ? ", new String[]{feedId}, null);
        }
        boolean isSuccess = false;
        String latestFeed = null;
        long latestCreated = 0;
        if (c != null) {
            c.getCount();
            while (c.moveToNext()) {
                // With feedId already known, the first returned row is enough to confirm that the
                // coupon exists locally.
                if (feedId == null) {
                    long exp = c.getLong(c.getColumnIndex("expired"));
                    String status = c.getString(c.getColumnIndex("status"));
                    if (!isExpired(exp) && status.contentEquals("A")) {
                        feedId = c.getString(c.getColumnIndex("feed_id"));
                        isSuccess = true;
                        break;
                    } else {
                        long created = c.getLong(c.getColumnIndex("created"));
                        if (created > latestCreated) {
                            latestFeed = c.getString(c.getColumnIndex("feed_id"));
                            latestCreated = created;
                        }
                        continue;
                    }
                }
                isSuccess = true;
                break;
            }
            // With no usable row, falls back to the newest one so the screen can still show a used
            // or expired coupon.
            if (!isSuccess && latestFeed != null) {
                feedId = latestFeed;
                isSuccess = true;
            }

        }
        if (c != null) {
            c.close();
        }
        return isSuccess;
    }

    /**
     * Hides the coupon content and shows the loading message inside the reconnect panel, with the
     * reconnect button hidden.
     */
    final void showProgress() {
        Log.d("mymy", "showprogress");
        dataLayout.setVisibility(View.GONE);
        shadowImage.setVisibility(View.GONE);
        feedImage.setVisibility(View.GONE);
        couponStatusImage.setVisibility(View.GONE);
        progressPanel.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.GONE);
        reconnectPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showProgress. showAllDetail sets the same visibilities.
     */
    private void hideProgress() {
        Log.d("mymy", "hidprogress");
        contentView.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
        shadowImage.setVisibility(View.VISIBLE);
        feedImage.setVisibility(View.VISIBLE);
        couponStatusImage.setVisibility(View.VISIBLE);
        reconnectPanel.setVisibility(View.GONE);
    }

    /**
     * Skipped while finishing. The catch covers a dismiss after the dialog's window has been
     * detached.
     */
    public void dismisProgress() {
        if (!isFinishing()) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both values are epoch seconds. A coupon whose expiry equals the current second still counts
     * as valid.
     */
    private boolean isExpired(long expired) {
        long currentTime = System.currentTimeMillis() / 1000;
        return currentTime > expired;
    }

    /**
     * True during the last 604800 seconds (7 days) before expiry. For example, an expiry at now +
     * 3 days gives now > expiry - 7 days, and it has not expired yet, so the result is true.
     */
    private boolean isExpiringSoon(long expired) {
        long currentTime = System.currentTimeMillis() / 1000;
        long oneWeek = 604800;
        return currentTime > expired - oneWeek && !isExpired(expired);
    }

    /**
     * Sets label colours and visibilities for the coupon state and calls updateActionButton
     * whenever the use button must be disabled. Live states hide the expiry row. Used coupons gray
     * the image and disable the button. Expired or live-active coupons turn the expiry red. A
     * begin date in the future disables the button.
     */
    private void updateTextColors(boolean isExpired, boolean isUsed, boolean expiringSoon, boolean isLimited, boolean isDayLimit, boolean isOverTime) {
        if (isLiveActive || isLiveCountdown) {
            expiredDateLabel.setVisibility(View.GONE);
            expiredDateText.setVisibility(View.GONE);
            if (isLiveCountdown) {
                updateActionButton(isExpired, isUsed, isLimited, isDayLimit, isOverTime);
            }
        }
        else {
            // A live coupon outside its window shows its dates in gray.
            if (isLive) {
                validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                receivedDateText.setTextColor(Color.argb(255, 117, 117, 117));
            }
            // The current drawable is grayed in place and set again so the view redraws.
            if (isUsed) {
                expiredDateText.setVisibility(View.VISIBLE);
                expiredDateLabel.setVisibility(View.VISIBLE);
                validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                receivedDateText.setTextColor(Color.argb(255, 117, 117, 117));
                Drawable d = feedImage.getDrawable();
                AppUtils.makeGrayscale(d);
                feedImage.setImageDrawable(d);
                updateActionButton(isExpired, isUsed, isLimited, isDayLimit, isOverTime);
            } else {
                if (isLimited) {
                    updateActionButton(isExpired, isUsed, isLimited, isDayLimit, isOverTime);
                } else if (isDayLimit) {
                    updateActionButton(isExpired, isUsed, isLimited, isDayLimit, isOverTime);
                }
                expiredDateText.setVisibility(View.VISIBLE);
                expiredDateLabel.setVisibility(View.VISIBLE);
            }
            // Red usable-days text signals that today is not one of the allowed days.
            if (isDayLimit) {
                useableDateText.setTextColor(Color.RED);
                useableDateLabel.setTextColor(Color.RED);
            } else {
                useableDateText.setTextColor(Color.argb(255, 117, 117, 117));
                useableDateLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }
        }

        // Expired coupons and active live windows both mark the expiry and duration red. Only
        // expired coupons also gray the image.
        if (isExpired || isLiveActive) {
            validDateText.setTextColor(Color.argb(255, 117, 117, 117));
            receivedDateText.setTextColor(Color.argb(255, 117, 117, 117));
            expiredDateText.setTextColor(Color.RED);
            durationText.setTextColor(Color.RED);
            expiredDateLabel.setTextColor(Color.RED);
            if (!isLiveActive) {
                Drawable d = feedImage.getDrawable();
                AppUtils.makeGrayscale(d);
                feedImage.setImageDrawable(d);
            }
            updateActionButton(isExpired, isUsed, isLimited, isDayLimit, isOverTime);
        } else {
            if (isOverTime) {
                durationText.setTextColor(Color.argb(255, 117, 117, 117));

                if (!isUsed) {
                    validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                    receivedDateText.setTextColor(Color.argb(255, 117, 117, 117));
                    if (expiringSoon) {
                        // Orange expiry text warns that the coupon expires within a week.
                        expiredDateText.setTextColor(Color.argb(255, 255, 102, 0));
                        expiredDateLabel.setTextColor(Color.argb(255, 255, 102, 0));
                    } else {
                        expiredDateText.setTextColor(Color.argb(255, 117, 117, 117));
                        expiredDateLabel.setTextColor(Color.argb(255, 117, 117, 117));
                    }
                }
            } else {
                // The begin date has not been reached yet, so the button is shown disabled.
                updateActionButton(isExpired, isUsed, isLimited, isDayLimit, isOverTime);
            }
        }
    }

    /**
     * Requests the coupon details through the task fragment
     */
    protected void requestCouponData(boolean isNoProgress) {
        if (!isNoProgress) {
            showProgress();
        }
        String coupon_id = "";
        if (feedId != null) {
            coupon_id = feedId;
        } else if (sourceId != null) {
            coupon_id = sourceId;
        }

        Bundle data = new Bundle();
        if (cardId != null) {
            data.putString("card_id", cardId);
            data.putString("coupon_id", coupon_id);
            GetCouponDetailTask detail = new GetCouponDetailTask(this, this);
            if (taskFragment != null) {
                taskFragment.executeTask(data, detail);
            }
        }
    }

    @Override
    public void onProgressUpdate(Bundle data) {

    }

    @Override
    public void onPreExecute() {
        if (feedImage != null) {
            Drawable background = feedImage.getDrawable();
            Bitmap bitmap;
            if (background instanceof BitmapDrawable && ((BitmapDrawable) background).getBitmap() != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) background;
                bitmap = bitmapDrawable.getBitmap();
            } else {
                if (background.getIntrinsicWidth() <= 0 || background.getIntrinsicHeight() <= 0) {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(bitmap);
                background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                background.draw(canvas);
            }
            if (!isFinishing() && verifying && (progressDialog == null || !progressDialog.isShowing()))
                progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.activity_coupon_progress_verifing_the_coupon));
        }
    }

    @Override
    public void onPostExecute(Object result) {
        Bundle data = (Bundle) result;
        String task = data.getString("task");
        if (task.contentEquals("getcoupondetail")) {
            Boolean status = data.getBoolean("status");
            if (status) {
                // The server call may have updated the cache, so feedId is resolved again before
                // the details are redrawn.
                if (findFeedForSource()) {
                    hideProgress();
                    dismisProgress();
                    refreshDetails(true);
                    showAllDetail();
                    // "data" holds a JSON array of usage records. An empty array leaves the
                    // history list hidden, and a JSON error drops the whole list.
                    String couponjson = data.getString("data");
                    if (couponjson != null) {
                        try {
                            JSONArray usageArray = new JSONArray(couponjson);
                            int count = usageArray.length();
                            if (count > 0) {
                                List<CouponUsageItem> usageItems = new ArrayList<CouponUsageItem>(count);
                                for (int i = 0; i < count; i++) {
                                    CouponUsageItem usageItem = new CouponUsageItem();
                                    JSONObject obj = usageArray.getJSONObject(i);
                                    usageItem.code = obj.getString("code");
                                    usageItem.used = obj.getInt("used");
                                    usageItem.received = obj.getInt("received");
                                    usageItem.expired = obj.getInt("expired");
                                    usageItem.status = obj.getString("status");
                                    usageItem.usageStatus = obj.getString("usage_status");
                                    usageItems.add(usageItem);
                                }
                                showUsageHistory(usageItems);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showMessage("Not have this coupon", this);
                    dismisProgress();
                    hideProgress();
                    finish();
                }
            } else {
                dismisProgress();
                hideProgress();
                int resultCode = data.getInt("code");
                // Not Have Coupon
                if (resultCode == 252) {
                    AppUtils.showMessage(data.getString("MSG"), this);
                    finish();
                } else {
                    // On a network failure the cached row is still shown if one exists. Otherwise
                    // only the reconnect button remains, whose listener retries the request.
                    if (findFeedForSource()) {
                        hideProgress();
                        refreshDetails(true);
                        showAllDetail();
                    } else {
                        AppUtils.showMessage(getString(R.string.MSG_NETWORK_ERROR), this);
                        progressMessage.setText(getString(R.string.loading));
                        dataLayout.setVisibility(View.GONE);
                        dataLayout1.setVisibility(View.GONE);
                        shadowImage.setVisibility(View.GONE);
                        feedImage.setVisibility(View.GONE);
                        couponStatusImage.setVisibility(View.GONE);
                        progressPanel.setVisibility(View.GONE);
                        progressMessage.setVisibility(View.GONE);
                        reconnectButton.setVisibility(View.VISIBLE);
                        reconnectPanel.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
        else if(task.contentEquals("addpointticket")){
            boolean status = data.getBoolean("status");
            if(status){
                String card_id = data.getString("card_id");
                String message = getString(R.string.add_point_success_alert, data.get("new"), getCardName(card_id));

                AppUtils.showAlert(message, this, new CardPointListClickListener(card_id));

                String action = getString(R.string.action_update_card);
                getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI, null);

                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
                if(accounts.length > 0){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(accounts[0],
                            getResources().getString(R.string.account_authority), bundle);
                }

                Intent intent = new Intent();
                intent.setAction(action);
                intent.addCategory(getString(R.string.account_authority));
                sendBroadcast(intent);
            }else{
                AppUtils.showAlert(data.getString("msg"), this, this);
            }
        }
        else if (task.contentEquals("couponotp")) {
            dismisProgress();
            hideProgress();
            Boolean status = data.getBoolean("status");
            if (status) {
                String otp = data.getString("otp");
                cardId = PreferenceManager.getDefaultSharedPreferences(this).getString("cardid", cardId);
                if (!isLiveActive) {
                    loadQrImage(otp, generatedQrImage);
                }
            }
        }
        else if (task.contentEquals("UseCoupon") || task.contentEquals("UseCouponNoQr")) {
            dismisProgress();
            hideProgress();
            verifying = false;
            Boolean status = data.getBoolean("status");
            String msg = data.getString("msg");
            String ref_code = data.getString("transaction_id");
            int resultCode = data.getInt("code");
            if (resultCode == 200) {
                CouponInfo info = readCouponInfo();
                // The local count is decremented to match the use. For example, 2 becomes 1 and
                // the coupon stays unused; 1 becomes 0, isUsed turns true and the row's status is
                // written as "U".
                isUsed = --info.available <= 0;
                try {
                    String where = "feed_id=?";
                    ContentValues values = new ContentValues();
                    if (info.available <= 0)
                        values.put("status", "U");
                    values.put("avaiable", info.available);
                    contentResolver.update(CardProvider.COUPON_FEEDS_URI, values, where, new String[]{feedId});
                } catch (Exception exp) {

                }

                // imageUrl is set by loadThumbnail. Without it, no success dialog is shown.
                if (imageUrl != null) {
                    // The remote image_version is used as the cache signature, so raising it makes
                    // this load skip a previously cached thumbnail.
                    Long version = FirebaseRemoteConfig.getInstance().getLong("image_version");
                    RequestOptions optionImage = new RequestOptions()
                            .signature(new MediaStoreSignature("image", version, 0))
                            .apply(new ImageVersionOptions(this));
                    Glide.with(this)
                            .asBitmap()
                            .apply(optionImage)
                            .load(buildThumbnailUrl())
                            .into(new CouponImageLoadListener(this, status, ref_code));
                }
                // Broadcasts "updatecoupon" and then refetches without a progress panel, so the
                // counts and usage history reflect the use.
                AppUtils.broadcastAction(context, "updatecoupon");
                requestCouponData(true);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((this));
                dismisProgress();
                hideProgress();
                // The server message is shown when present, otherwise a generic error text.
                alertDialogBuilder.setMessage(msg == null ? getString(R.string.activity_coupon_alert_error_using_coupon) : msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new CouponDismissListener(this));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else if (task.contentEquals("privatecardsub")) {
            String msg = data.getString("msg");
            int resultCode = data.getInt("code");
            if (resultCode == 200) {
                AlertDialog.Builder cupon_alertdialogBuilder = new AlertDialog.Builder((this));
                cupon_alertdialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new CouponOpenWebListener(this));
                AlertDialog cupon_alert_dialog = cupon_alertdialogBuilder.create();
                cupon_alert_dialog.show();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((this));
                alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new CouponCloseListener(this));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }

    }

    /**
     * Stores the full authenticated image address in imageUrl for later reuse by the use flow. The
     * gray filter marks used, limited or expired coupons, and a zero filter restores colour.
     */
    private void loadThumbnail(String urlString, boolean isDisabled) {
        ImageLoader loader = ImageLoader.getInstance(this);
        imageUrl = String.format(ApiConfig.baseUrl + "%s?token=%s&uuid=%s", urlString, ApiClient.getToken(this), ApiClient.getUuid(this));
        if (isDisabled)
            feedImage.setColorFilter(grayFilter);
        else
            feedImage.setColorFilter(0);

        Display currentDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        currentDisplay.getMetrics(dm);
        // Loads with a placeholder at the screen width and twice that height as the target size.
        loader.load(imageUrl, feedImage, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), dm.widthPixels, dm.widthPixels * 2);
    }

    /**
     * Encodes "cp:" followed by six colon-separated fields: user info, the first 4 characters of
     * the device uuid, the card id without "OL", sourceId, feedId and the pass code. For example,
     * a cardId "OL7" contributes "7". The uuid must have at least 4 characters and cardId must not
     * be null.
     */
    private void loadQrImage(String passcode, ImageView imageView) {

        String[] userInfo = QrCodeGenerator.getUserInfo(this);


        int width = 800;
        String qrvalue = String.format(Locale.ENGLISH, "cp:%s:%s:%s:%s:%s:%s", userInfo[0], ApiClient.getUuid(this).substring(0, 4), cardId.replace("OL", ""), sourceId, feedId, passcode);
        Bitmap qrBitmap = QrCodeGenerator.generate(qrvalue, width);
        imageView.setImageBitmap(qrBitmap);
    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onAllFinished() {

    }

    /**
     * Redraws dates, counts and the live duration from the cached row. If the launch URI carries a
     * "UC" ticket, it finds the matching active coupon and, only when checkqr is true, asks the
     * user to confirm using it. onCreate passes false, so the prompt waits until the server detail
     * fetch calls this with true.
     */
    private void refreshDetails(boolean checkqr) {
        String ticket = null;

        CouponInfo info = readCouponInfo();
        if (info != null) {
            validDateText.setText(AppUtils.formatDate(info.beginDate, getResources().getConfiguration().locale));
            expiredDateText.setText(AppUtils.formatDate(info.expiryTime, getResources().getConfiguration().locale));
            this.availableText.setText(AppUtils.formatPoints(this, info.available));

            // The badge shows the remaining count only above 1. For example, 1 hides it, 5 shows
            // "5" and 12 shows "9+".
            if (info.available <= 1) {
                couponRemaining.setVisibility(View.GONE);
            }else{
                couponRemaining.setVisibility(View.VISIBLE);
                if (info.available < 10)
                    couponRemaining.setText(String.valueOf(info.available));
                else
                    couponRemaining.setText(Html.fromHtml("9+"));
            }
            this.totalText.setText(AppUtils.formatPoints(this, info.total));
        }

        // Live coupons show the live start instead of the begin date: red while counting down,
        // gray once active. An active window shows "until" plus the end time instead of the
        // length.
        if (isLive) {
            if (isLiveActive || isLiveCountdown) {
                if (isLiveCountdown) {
                    validDateText.setTextColor(Color.RED);
                } else {
                    validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                }
                validDateText.setText(AppUtils.formatDate((int) liveBegin, getResources().getConfiguration().locale));
            }
            durationLabel.setText(getString(R.string.pass_duration));
            if (isLiveActive) {
                durationText.setText(getString(R.string.pass_util) + " " + AppUtils.formatDate((int) liveEnd, Locale.getDefault()));
            } else {
                durationText.setText(liveDuration);
            }
        }
        else {
            // no live
            durationLayout.setVisibility(View.GONE);
        }


        if (host != null) {
            Uri hostUri = host.getData();
            if (hostUri != null) {
                // The text after the scheme is split on colons: index 1 is the type code and index
                // 3 the source id. The id is parsed as an integer so that "0042" matches the
                // stored "42".
                String qrText = hostUri.toString().replace("ldcd://", "");
                Log.d("query qr", qrText);
                String[] data = qrText.split(":");
                if (data[1].equals("UC")) {
                    Cursor c = null;
                    String foundFeedId = null;
                    String qrSourceId = String.valueOf(Integer.valueOf(data[3]));
                    // Only active rows ("A") are considered, and when several match the last one
                    // returned wins.
                    c = getContentResolver().query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id"}, "source_id like ? AND status like ?", new String[]{qrSourceId, "A"}, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            foundFeedId = c.getString(0);
                        }
                    }
                    // feedId is replaced even with null. The alert below then closes the screen
                    // before anything else reads it.
                    feedId = foundFeedId;

                    if (foundFeedId == null) {
                        String message = getResources().getString(R.string.activity_coupon_alert_no_coupon);
                        String ok = getResources().getString(R.string.ok);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((this));
                        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        return;
                    }
                    ticket = qrText;
                }
            } else {
                // "show" is consumed once and reset to null, so later refreshes do not repeat it.
                // A live coupon refetches instead of being drawn as used.
                if (showUsage != null) {
                    if (showUsage.contentEquals("show")) {
                        showUsage = null;
                        if (isLive) {
                            requestCouponData(false);
                        }
                        else {
                            this.couponStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_coupon_used));
                            Drawable d = feedImage.getDrawable();
                            AppUtils.makeGrayscale(d);
                            feedImage.setImageDrawable(d);
                            long nowDateTime = System.currentTimeMillis() / 1000;
                            updateTextColors(false, true, false, false, false, false);
                        }
                    }
                }
            }
        }
        if (ticket != null && checkqr)
            confirmUseCoupon(ticket, 1);
    }

    /**
     * Brings the content back after loading. It sets the same visibilities as hideProgress.
     */
    private void showAllDetail() {
        Log.d("mymy", "showalldetail");
        contentView.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.VISIBLE);
        shadowImage.setVisibility(View.VISIBLE);
        feedImage.setVisibility(View.VISIBLE);
        couponStatusImage.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        reconnectPanel.setVisibility(View.GONE);
    }

    /**
     * Asks the user to confirm using the coupon
     *
     * @param code scanned QR text, used when mode is not 0
     * @param mode 0 to use the coupon by its id, otherwise by code
     */
    private void confirmUseCoupon(final String code, final int mode) {
        if (isUsed || isExpired) {
            String message;

            if (isUsed) {
                message = getResources().getString(R.string.activity_coupon_alert_no_coupon);
            } else {
                message = getResources().getString(R.string.activity_coupon_alert_coupon_expired);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            // Dialog button listener
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (mode == 0) {
                                // use the coupon by its id
                                Bundle bundle = new Bundle();
                                bundle.putString("card_id", cardId);
                                bundle.putString("coupon_id", sourceId);
                                bundle.putString("feed_id", feedId);
                                // context is this activity, so the cast gives the same listener
                                // that receives onPostExecute.
                                UseCouponWithIdTask task = new UseCouponWithIdTask(context, (CardEvents.CardEventListener) context);
                                if (taskFragment != null) {
                                    verifying = true;
                                    taskFragment.executeTask(bundle, task);
                                }
                            } else {
                                // request verify and use coupon
                                Bundle bundle = new Bundle();
                                bundle.putString("code", code);
                                if (feedId != null) {
                                    bundle.putString("feed_id", feedId);
                                }
                                UseCouponByCodeTask task = new UseCouponByCodeTask(context, (CardEvents.CardEventListener) context);
                                if (taskFragment != null) {
                                    verifying = true;
                                    taskFragment.executeTask(bundle, task);
                                }
                            }
                            // Clears the launch URI so a later refreshDetails does not raise the
                            // same ticket confirmation again.
                            host.setData(null);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            // Show alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getResources().getString(R.string.activity_coupon_alert_confirm_using_coupon);
            String yes = getResources().getString(R.string.yes);
            String no = getResources().getString(R.string.no);
            // Live coupons get a different message that includes the window length.
            if (isLive) {
                message = getResources().getString(R.string.activity_coupon_alert_confirm_using_live, liveDuration);
            }

            // Dismisses a still-visible earlier confirmation so two dialogs never stack.
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }

            confirmDialog = builder.setMessage(Html.fromHtml(message)).setPositiveButton(yes, dialogClickListener).setNegativeButton(no, dialogClickListener).show();
        }
    } // end confirmUseCoupon

    /**
     * Static and given the activity explicitly. It is called from UsedCouponImageListener with the
     * coupon image loaded in the use flow. On success it fills an off-screen receipt layout and
     * saves it as an image, asking for storage permission if needed. In every case it shows the
     * custom result dialog with the reference code and its QR.
     */
    static void showUsedSuccess(CouponActivity couponActivity, boolean success, String refcode, Bitmap bitmap) {
        long time = System.currentTimeMillis() / 1000;
        int timeI = (int) time;
        String title = "", message = "", ok = "";
        if (success) {
            title = couponActivity.getResources().getString(R.string.activity_coupon_alert_use_coupon_successful_title);
            message = couponActivity.getResources().getString(R.string.activity_coupon_alert_use_coupon_successful_msg);
            LayoutInflater inflater = (LayoutInflater) couponActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. It is never shown on screen and only serves as the source
            // for the saved receipt image.
            View layout = inflater.inflate(R.layout.coupon_used, null);

            ImageView imgCardImage = layout.findViewById(R.id.img_card);
            TextView tvCardName = layout.findViewById(R.id.tv_card_name);
            TextView tvDate = layout.findViewById(R.id.tvDate);
            TextView tvDescriptionDetail = layout.findViewById(R.id.tv_description_detail);
            TextView tvCustomerName = layout.findViewById(R.id.tv_customer_name);

            ImageView imgCoupon = layout.findViewById(R.id.img_coupon);
            TextView tvCouponCode = layout.findViewById(R.id.tv_coupon_code);
            ImageView imgQRScan = layout.findViewById(R.id.img_qrcode);
            Bitmap                        qrBitmap           = null;
            String                        barcodeScanResults = "";
            barcodeScanResults = "" + refcode;
            int width = 800;
            qrBitmap = QrCodeGenerator.generate(barcodeScanResults
                    , width);
            imgQRScan.setImageBitmap(qrBitmap);
            tvDescriptionDetail.setText(couponActivity.detailText.getText());
            imgCoupon.setImageBitmap(bitmap);

            ImageLoader loader = ImageLoader.getInstance(couponActivity);
            float scale = couponActivity.getResources().getDisplayMetrics().density;
            int imageWidth = (int) (90 * scale);
            int imageHeight = (int) (56 * scale);
            // Reuses the thumbnail captured by CouponImageLoadListener when present; otherwise it
            // builds the thumbnail address and loads it at 90 x 56 dp.
            if (couponActivity.coverBitmap == null) {
                String thumbnail = couponActivity.buildThumbnailUrl();
                loader.load(thumbnail, imgCardImage, ResourcesCompat.getDrawable(couponActivity.getResources(), R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight);
            } else {
                imgCardImage.setImageBitmap(couponActivity.coverBitmap);
            }

            // display data
            tvCardName.setText(couponActivity.couponName);
            tvCouponCode.setText(refcode);

            tvCustomerName.setText(AppUtils.getUserName(couponActivity));
            tvDate.setText(AppUtils.formatDate(timeI, couponActivity.getResources().getConfiguration().locale));


            // save image
            int storagePermission = couponActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                AppUtils.saveViewImage(couponActivity, couponActivity.contentView, layout, couponActivity.getString(R.string.savereceipt), couponActivity.cardId, "Saved an image for transaction "+refcode+"(used coupon)");
            } else {
                if (couponActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AppUtils.showPermissionSnackbar(couponActivity.findViewById(R.id.content), "For save image please enable storage permission", couponActivity);
                } else {
                    couponActivity.pendingView = layout;
                    couponActivity.pendingCode = refcode;
                    // We can request the permission.
                    couponActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }
            }
            if (refcode != null) {
                message = String.format(message, "<br>\n<p>" + "<b>CODE : </b><b>" + refcode + "</b></p>");
            } else {
                message = String.format(message, " ");
            }
            ok = couponActivity.getResources().getString(R.string.done);
        } else {
            title = couponActivity.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            message = couponActivity.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            ok = couponActivity.getResources().getString(R.string.cancel);
        }


        // Not cancelable, so the dialog only closes through the Done button and its listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(couponActivity);
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) couponActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_custom_alert_layout, null);

        ImageView image = layout.findViewById(R.id.image_alert_qrcode);
        builder.setView(layout);
        if (refcode != null)
            image.setImageBitmap(QrCodeGenerator.generate(refcode, 800));


        couponActivity.usedDialog = builder.create();
        // A transparent window background lets the custom layout's own shape show.
        couponActivity.usedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        couponActivity.usedDialog.show();

        TextView displayCode = couponActivity.usedDialog.findViewById(R.id.tv_were_success);
        displayCode.setText(couponActivity.getText(R.string.used_coupon_successfully));

        TextView couponCode = couponActivity.usedDialog.findViewById(R.id.tv_coupon_code_use);
        couponCode.setText("Code: " + refcode);

        Button buttonDone = couponActivity.usedDialog.findViewById(R.id.bt_done);
        buttonDone.setOnClickListener(new CouponUsedDoneListener(couponActivity, success));

        // Looks detailText up again from the activity's content so the field points at the
        // on-screen view.
        couponActivity.detailText = couponActivity.findViewById(R.id.item_coupon_detail);
    } // end showUsedSuccess

    /**
     * Replaces the list's adapter with one built from the parsed items. During an active live
     * window, an item with usage status "L" sets the pass label, and its code without the first
     * character becomes the live QR; for example, "A123" encodes "123".
     */
    private void showUsageHistory(List<CouponUsageItem> items) {
        usageList.removeAllViewsInLayout();
        usageList.setVisibility(View.VISIBLE);
        usageTitle.setVisibility(View.VISIBLE);
        this.usageList.setLayoutManager(new LinearLayoutManager(CouponActivity.this));
        CouponUsageAdapter couponArrayAdapter = new CouponUsageAdapter(CouponActivity.this, items);
        this.usageList.setAdapter(couponArrayAdapter);
        for (CouponUsageItem item : items) {
            if (isLiveActive && (item.usageStatus.equalsIgnoreCase("L"))) {
                livePassCode.setText(new StringBuilder().append("Ref:").append(item.code).toString());
                loadQrImage(item.code.substring(1), liveQrImage);
            }
        }
    }

    /**
     * Does nothing without a link URI. The username is the path without its leading slash; for
     * example, the path "/abc" gives "abc".
     */
    private void openLoginActivity() {
        if (uri != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("username", uri.getPath().substring(1));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds baseUrl + thumb_id + "/" + density bucket + "/" + img_update from the card row, and
     * adds "?level=" only for a non-empty level other than "0". For example, a density of 2.625
     * truncates to 2, giving ".../T/2/V?level=3". The card row for cardId must exist.
     */
    private String buildThumbnailUrl() {
        float scale = getResources().getDisplayMetrics().density;
        int densityIndex = (int) scale;
        ContentResolver resolver = this.contentResolver;
        Cursor cursor = null;
        String url = null;
        cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"level_id", "img_update", "name", "status", "card_type", "thumb_id", "unread_feeds", "card_id", "card_description", "pin", "created", "expire_date", "nears"}, "card_id like ?", new String[]{cardId}, null);

        cursor.moveToFirst();

        String level = cursor.getString(cursor.getColumnIndex("level_id"));
        String thumbId = cursor.getString(cursor.getColumnIndex("thumb_id"));
        String version = cursor.getString(cursor.getColumnIndex("img_update"));
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.baseUrl).append(thumbId).append("/");
        url = builder.append(String.valueOf(densityIndex)).append("/").append(version).toString();

        if (level != null && !level.isEmpty() && !level.contentEquals("0")) {
            url += "?level=" + level;
        }

        return url;
    }

    @Override
    public void onCancelled() {
        dismisProgress();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (feedId != null) {
            outState.putString(BUNDLE_KEY_FEEDID, feedId);
            outState.putString(BUNDLE_KEY_CARDID, cardId);
            outState.putString(BUNDLE_KEY_SOURCEID, sourceId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean loginLinkHandled = false;
        super.onCreate(savedInstanceState);
        context = this;
        String token = ApiClient.getToken(this);
        host = getIntent();
        if (host != null) {
            Uri hostUri = host.getData();
            uri = hostUri;
            if (hostUri != null) {
                hostUri = Uri.parse(hostUri.toString().replace("LI:", "LI/"));
                uri = hostUri;
                Log.d("mymy uri",hostUri.toString());
            }

            if (hostUri != null && hostUri.getHost().contentEquals("LI")) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] acc = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
                if (acc.length>0) {
                    // With accounts but no sign-in, it goes to the card list. With a signed-in
                    // account id, it removes the accounts and opens the web screen; without an
                    // account id, it removes them and opens login.
                    if (!AppUtils.isSignedIn(this)) {
                        startActivity(new Intent(this, MycardsActivity.class));
                        finish();
                    } else {
                        if (AppUtils.getAccountId(this) != null) {
                            // logout
                            if (acc.length > 0) {
                                LoginManager.getInstance().logOut();
                                for (int i = 0; i < acc.length; i++) {
                                    if (i == 0) {
                                        // Only the first removal carries the callback, so the next
                                        // screen opens once, after that account is gone; the other
                                        // accounts are removed without waiting.
                                        accountManager.removeAccount(acc[i], this, new AccountManagerCallback<Bundle>() {
                                            @Override
                                            public void run(AccountManagerFuture<Bundle> future) {
                                                openWebActivity();
                                            }
                                        }, null);
                                    } else {
                                        accountManager.removeAccount(acc[i], this, null, null);
                                    }
                                }
                            } else {
                                openWebActivity();
                            }
                        }else{
                            // login
                            if (acc.length > 0) {
                                LoginManager.getInstance().logOut();
                                for (int i = 0; i < acc.length; i++) {
                                    if (i == 0) {
                                        accountManager.removeAccount(acc[i], this, new AccountManagerCallback<Bundle>() {
                                            @Override
                                            public void run(AccountManagerFuture<Bundle> future) {
                                                openLoginActivity();
                                            }
                                        }, null);
                                    } else {
                                        accountManager.removeAccount(acc[i], this, null, null);
                                    }
                                }
                            } else {
                                openLoginActivity();
                            }
                        }
                    }
                }else{
                    openLoginActivity();
                }
                loginLinkHandled=true;
            }
        }
        if (!loginLinkHandled) {
            // A missing token, or one shorter than 5 characters, is treated as signed out.
            if(token == null || token.length() < 5) {
                AppUtils.showMessage("You are not signed in.", this);
                Intent intentLogin = new Intent(this, WelcomeActivity.class);
                startActivity(intentLogin);
                finish();
            }else {
                contentResolver = getContentResolver();
                FragmentManager fm = getSupportFragmentManager();
                // Reuses a fragment already registered under "task", for example after recreation,
                // so that running tasks keep their listener.
                taskFragment = (TaskFragment) fm.findFragmentByTag("task");
                if (taskFragment == null) {
                    taskFragment = new TaskFragment();
                    fm.beginTransaction().add(taskFragment, "task").commit();
                }
                this.setContentView(R.layout.activity_coupon);
                Toolbar toolbar = findViewById(R.id.mToolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                Log.d("init qr", "yoyo inint" + feedId);
                // Ids come first from the saved state, then from the intent extras, and only when
                // both lack a feed id from the data URI.
                if (feedId == null) {
                    if (savedInstanceState != null) {
                        feedId = savedInstanceState.getString(BUNDLE_KEY_FEEDID);
                        sourceId = savedInstanceState.getString(BUNDLE_KEY_SOURCEID);
                        cardId = savedInstanceState.getString(BUNDLE_KEY_CARDID);
                    } else {
                        Log.d("init qr", "yoyo inint2");
                        Intent intent = getIntent();
                        feedId = intent.getStringExtra(BUNDLE_KEY_FEEDID);
                        sourceId = intent.getStringExtra(BUNDLE_KEY_SOURCEID);
                        cardId = intent.getStringExtra(BUNDLE_KEY_CARDID);
                        // Check if host
                        if (feedId == null) {
                            Log.d("init qr", "yoyo inint3");
                            Uri hostUri = intent.getData();
                            if (hostUri != null) {

                                String scheme = getString(R.string.default_scheme);
                                String ticket = hostUri.toString().replace("ldcd://", "");
                                if (ticket.startsWith(scheme))
                                    ticket = ticket.replace(scheme, "").replace("://", "");
                                if (ticket.length() > 1) {
                                    if (!ticket.contains("ybatqbpneq")) {
                                        ticket = "ybatqbpneq:" + ticket;
                                    }
                                    Log.d("init qr", "yoyo inint31:" + ticket);
                                    String[] data = ticket.split(":");
                                    Log.d("init qr", "yoyo inint4:" + data[1]);
                                    // For "UC", the card and source ids come from the code. For
                                    // example, fields "c7" and "0042" give cardId "OL7" and
                                    // sourceId "42", because the first character of index 2 is
                                    // dropped and both values are parsed as integers.
                                    if (data[1].equals("UC")) {
                                        // get source and card id from qr
                                        Log.d("init qr", "yoyo inint40");
                                        sourceId = String.valueOf(Integer.valueOf(data[3]));
                                        cardId = "OL" + String.valueOf(Integer.valueOf(data[2].substring(1)));
                                    } else {
                                        // For "TK", the serial at index 2 is sent to
                                        // ReceiptSaveTask with no card id, and the result returns
                                        // to onPostExecute.
                                        if (data[1].equals("TK")) {
                                            String serial = data[2];
                                            ReceiptSaveTask task = new ReceiptSaveTask(this, this);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("serial", serial);
                                            bundle.putString("cardId", null);
                                            if (taskFragment != null) {
                                                taskFragment.executeTask(bundle, task);
                                            }
                                        } else if (data[1].equals("MC")) {
                                            Log.d("init qr", "yoyo inint41");
                                            int cardid = Integer.valueOf(data[2].substring(1));
                                            Intent i = new Intent(this, InformationActivity.class);
                                            i.putExtra(BUNDLE_KEY_CARDID, "OL" + cardid);
                                            i.putExtra("flag", false);
                                            i.putExtra("fromurl_arg", true);

                                            startActivity(i);
                                            finish();
                                        } else if (data[1].equals("PC")) {
                                            Log.d("init qr", "yoyo inint42");
                                            String cardid = "OL" + Integer.valueOf(data[2].substring(1));
                                            String otp = data[5];
                                            CouponOtpTask task = new CouponOtpTask(this, this);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("CardID", cardid);
                                            bundle.putString("otp", otp);
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("cardid", cardid);
                                            editor.commit();
                                            if (taskFragment != null) {
                                                taskFragment.executeTask(bundle, task);
                                            }
                                        } else if (data[1].equals("UD")) {
                                            CreditsActivity.launchedFromQr = true;
                                            Log.d("init qr", "yoyo inint43");
                                            String cardid = "OL" + Integer.valueOf(data[2].substring(1));
                                            String detailId = data[3];
                                            Intent intentUD = new Intent(this, WebActivity.class);

                                            intentUD.putExtra("extra.id", cardid.replace("OL", ""));
                                            intentUD.putExtra("extra.view", 6);
                                            intentUD.putExtra("extra.detail_id", detailId);
                                            if (WebActivity.instance != null)
                                                WebActivity.instance.loadCard(cardid.replace("OL", ""), detailId, 6);
                                            startActivity(intentUD);
                                            finish();
                                        } else if (data[1].equals("SO")) {
                                            String cardid =String.valueOf(Integer.valueOf(data[2].substring(1)));
                                            String detailId = data[3];
                                            Intent intentUD = new Intent(this, WebActivity.class);

                                            intentUD.putExtra("extra.id", cardid);
                                            intentUD.putExtra("extra.view", 3);
                                            intentUD.putExtra("extra.detail_id", detailId);
                                            if (WebActivity.instance != null)
                                                WebActivity.instance.loadCard(cardid, detailId, 3);
                                            startActivity(intentUD);
                                            finish();
                                        }
                                    }
                                } else {
                                    if (AppUtils.isSignedIn(this)) {
                                        openWebActivity();
                                    } else {
                                        startActivity(new Intent(getApplicationContext(), MycardsActivity.class));
                                        finish();
                                    }
                                }
                            }
                        }
                    }
                }

                if (showUsage == null) {
                    Log.d("mymy inittial showusate", "yoyot");
                    showUsage = getIntent().getStringExtra("showusage");
                }

                dataLayout = findViewById(R.id.coupon_data_layout);
                dataLayout1 = findViewById(R.id.coupon_data_layout1);
                useableDateText = findViewById(R.id.usable_date);
                useableDateLabel = findViewById(R.id.usable_date_label);
                useRange = findViewById(R.id.limit);
                reconnectPanel = findViewById(R.id.reconnect_pane);

                feedImage = findViewById(R.id.item_feed_image);
                couponStatusImage = findViewById(R.id.iv_coupon_status);
                shadowImage = findViewById(R.id.item_coupon_shadow);
                contentView = findViewById(R.id.content);
                validDateText = findViewById(R.id.item_feed_validdate);
                totalText = findViewById(R.id.item_total_text);
                availableText = findViewById(R.id.item_available_text);
                availableLabel = findViewById(R.id.tv_available_label);
                couponRemaining = findViewById(R.id.coupon_count);
                receivedDateText = findViewById(R.id.tv_received_label);
                expiredDateText = findViewById(R.id.item_feed_expire);
                expiredDateLabel = findViewById(R.id.tv_expired_label);
                durationText = findViewById(R.id.item_feed_duration);
                durationLabel = findViewById(R.id.tv_duration_label);
                durationLayout = findViewById(R.id.tv_duration_block);

                usageList = findViewById(R.id.list_usage_history);
                usageTitle = findViewById(R.id.usage_title);

                detailText = findViewById(R.id.item_coupon_detail);
                buttonVerify = findViewById(R.id.item_feed_button_verify);
                buttonLive = findViewById(R.id.item_feed_button_live);

                progressPanel = findViewById(R.id.activity_coupon_progress);
                progressMessage = findViewById(R.id.activity_coupon_msg);

                generatedQrImage = findViewById(R.id.qr_coupon);
                liveQrImage = findViewById(R.id.qr_live);
                livePassCode = findViewById(R.id.live_pass);
                reconnectButton = findViewById(R.id.activity_coupon_reconnect);
                reconnectButton.setOnClickListener(new CouponRefreshListener(this));
                // A local lookup decides whether cached data can be shown at once. A known feedId
                // accepts any matching row; a source lookup needs an active, unexpired row and
                // takes its feed id.
                Cursor c = null;
                if (feedId != null) {
                    c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id", "expired", "status"}, "feed_id like ? ", new String[]{feedId}, null);
                } else if (sourceId != null) {
                    c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id", "expired", "status"}, "source_id like ? ", new String[]{sourceId}, null);
                }
                boolean isSuccess = false;
                if (c != null) {
                    while (c.moveToNext()) {
                        if (feedId == null) {
                            long exp = c.getLong(c.getColumnIndex("expired"));
                            String status = c.getString(c.getColumnIndex("status"));
                            if (isExpired(exp) || !status.contentEquals("A")) {
                                continue;
                            }
                            feedId = c.getString(c.getColumnIndex("feed_id"));
                        }
                        isSuccess = true;
                        break;
                    }
                }
                if (c != null) {
                    c.close();
                }
                // With a cached row, the details are drawn at once and refreshed silently. Without
                // one, the progress panel is shown until the server answers.
                if (isSuccess) {
                    getSupportActionBar().setTitle(R.string.coupon_name);
                    refreshDetails(false);
                    requestCouponData(true);
                } else {
                    requestCouponData(false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Activates app-event logging for this app id each time the screen resumes.
        AppEventsLogger.activateApp(getApplication(),  getString(R.string.facebook_adid));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String qrRead = extras.getString("result");
                if (qrRead.startsWith("ldcd://ybatqbpneq:UC")) {
                    String s = qrRead.replace("ldcd://", "");
                    String[] scanData = s.split(":");
                    String tempSourceId = String.valueOf(Integer.valueOf(scanData[3]));
                    if (tempSourceId.contentEquals(sourceId)) {
                        confirmUseCoupon(s, 1);
                    } else {
                        Toast incorrectCouponToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_coupon_alert_incorrect_coupon), Toast.LENGTH_SHORT);
                        incorrectCouponToast.show();
                    }
                } else {
                    Toast incorrectCouponToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_coupon_alert_incorrect_coupon), Toast.LENGTH_SHORT);
                    incorrectCouponToast.show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
        }
        return super.onOptionsItemSelected(mi);
    }

    /**
     * Values read by readCouponInfo. The dates are epoch seconds, and available is the count that
     * the use handler decrements.
     */
    class CouponInfo {
        int expiryTime;
        int beginDate;
        int total;
        int available;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * First step after a successful use. It receives the card thumbnail, keeps it in coverBitmap,
     * then loads the coupon image from imageUrl and hands it to UsedCouponImageListener, which
     * opens the success dialog.
     */
    class CouponImageLoadListener extends SimpleTarget {
        boolean success;
        String code;
        Context context;

        public CouponImageLoadListener(Context context, boolean success, String code) {
            this.success = success;
            this.code = code;
            this.context = context;
        }

        @Override
        public void onResourceReady(Object resource, Transition glideAnimation) {
            Bitmap bitmap = (Bitmap) resource;
            coverBitmap = bitmap;

            RequestOptions optionListener = new RequestOptions()
                    .apply(ImageVersionOptions.create(context));
            Glide.with(context)
                    .asBitmap()
                    .load((imageUrl))
                    .into(new UsedCouponImageListener(success, code));
        }
    }

    /**
     * One usage record parsed from the server's JSON array by the keys code, used, received,
     * expired, status and usage_status.
     */
    public class CouponUsageItem {
        public int used;
        public int received;
        public int expired;
        public String code;
        public String status;
        public String usageStatus;
    }

    /**
     * Last step of the use flow. It passes the loaded coupon image, the success flag and the
     * reference code to showUsedSuccess.
     */
    class UsedCouponImageListener extends SimpleTarget {
        boolean success;
        String code;

        public UsedCouponImageListener(boolean success, String code) {
            this.success = success;
            this.code = code;
        }

        @Override
        public void onResourceReady(Object resource, Transition glideAnimation) {
            Bitmap bitmap = (Bitmap) resource;
            showUsedSuccess(CouponActivity.this, success, code, bitmap);
        }
    }

    /**
     * OK button of the points-added alert: opens the card's point list and closes this screen.
     */
    class CardPointListClickListener implements DialogInterface.OnClickListener {

        private String cardId;

        CardPointListClickListener(String cardId) {
            this.cardId = cardId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(context, PointList.class);
            // No-history flag, so the point list is dropped from the back stack once the user
            // leaves it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("card_id", cardId);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Opens the web screen's view 0 with the account id minus "OL" and closes this screen. The
     * account id must not be null.
     */
    public void openWebActivity() {
        String uuid = AppUtils.getAccountId(this);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", uuid.replace("OL", ""));
        intent.putExtra("extra.view", 0);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1247) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.saveViewImage(this, contentView, pendingView, getString(R.string.savereceipt), cardId, "Saved an image for transaction " + pendingCode + "(used coupon)");
                } else {
                    AppUtils.showMessage("For save image please enable storage permission", this);
                }
            }
        }
    }

    /**
     * Draws the QR with the placeholder pass code "0" into the live image during an active window,
     * otherwise into the generated image. The live image is shown or hidden to match.
     */
    protected void updateQrVisibility() {

        if (isLiveActive) {
            loadQrImage("0", liveQrImage);
            liveQrImage.setVisibility(View.VISIBLE);
        }
        else {
            loadQrImage("0", generatedQrImage);
            liveQrImage.setVisibility(View.GONE);
        }
    }

}
