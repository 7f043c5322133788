/*
 * Shows one credit's transaction history for a card and passes the balance up to the hosting
 * CreditsActivity. Fragment arguments supply the card id, credit definition id, name and unit.
 * When the unit is missing, CreditsLoadTask fetches the card's credits first, and the matching
 * credit fills in the name, unit and amount before TransactionsLoadTask runs. Both tasks report
 * back through listener callbacks here: createProgress and dismisProgress switch between the list
 * and the reload layout, and onLoadError either shows the error or closes the activity. Loaded
 * transactions go into a single TransactionsAdapter that is created once and updated afterwards.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.TransactionsAdapter;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

import app.support.AppUtils;
import app.task.CreditsLoadTask;
import app.task.TransactionsLoadTask;

public class CreditHistoryFragment extends BaseFragment implements TransactionsLoadTask.TransactionsLoadListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, CreditsLoadTask.CreditsLoadListener {

    private SwipeRefreshLayout swipeRefresh;
    private String cardId;
    private TransactionsAdapter adapter;

    private MyRecyclerView recyclerView;
    private View reloadLayout;
    private TextView reloadMessage;
    private Button reconnectButton;
    private ProgressBar reloadProgress;
    /**
     * Credit definition id from the "cdid" argument, matched against each loaded credit's cdid in
     * onCreditsLoaded.
     */
    private String creditDefId;
    private String creditName;
    /**
     * A null or empty unit decides whether credits are fetched before transactions; once the
     * matching credit supplies a unit, later reconnects skip that step.
     */
    private String creditUnit;
    /**
     * Starts from the "now" argument and is overwritten with a freshly formatted balance after
     * every successful load.
     */
    private String amountText;
    /**
     * Set in onAttach only when the context is an Activity; onLoadError needs it to show a message
     * and close the screen.
     */
    private Activity activity;

    private String tag = "mymy";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_credits_history, container, false);
        inflater.inflate(R.layout.credit_cover, container, false);


        // getArguments() must be non-null here, and Bundle.getString returns null for any missing
        // key, leaving that field null.
        cardId = getArguments().getString("cardid");
        creditDefId = getArguments().getString("cdid");
        amountText = getArguments().getString("now");
        creditName = getArguments().getString("name");
        creditUnit = getArguments().getString("unit");

        Log.d("mymy initView", "init");

        recyclerView = view.findViewById(R.id.listview);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeRefresh.setOnRefreshListener(this);
        if (recyclerView == null) {
            Log.d("mymy initView", "init null");
        } else {
            Log.d("mymy initView", "init not null");
        }

        reloadLayout = view.findViewById(R.id.reload_layout);
        reloadMessage = view.findViewById(R.id.reload_msg);
        reconnectButton = view.findViewById(R.id.reload_reconnect);
        reconnectButton.setOnClickListener(this);
        reloadProgress = view.findViewById(R.id.reload_progress);

        // Starts in the loading state, with the spinner and message shown and the reconnect button
        // hidden until an error.
        showLoading();

        // Without a known unit the credit details are loaded first
        if (creditUnit == null || creditUnit.isEmpty()){
            loadCredits();
        }else{
            loadCreditTransactions();
        }


        return view;
    }

    private void showLoading() {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.GONE);
        reloadMessage.setVisibility(View.VISIBLE);
        reloadProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh always goes straight to transactions, even when the unit is still
        // unknown, unlike the reconnect button.
        loadCreditTransactions();
    }

    @Override
    public void onResume() {
        ((CreditsActivity)getActivity()).onHistoryFragmentResumed();
        super.onResume();
    }



    private void loadCreditTransactions() {

        // A new task is built for every load, because an AsyncTask instance can execute only once.
        AsyncTask<Integer, Integer, CreditsTransactionResponse> loadTask = new TransactionsLoadTask(getContext(), cardId, creditDefId, this);

        try {
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the serial default.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            // The exception is only logged, so the screen keeps whatever state it already showed.
            e.printStackTrace();
        }
    }




    @Override
    public void createProgress() {
        showLoading();
    }

    @Override
    public void dismisProgress() {
        // Only reveals the list; the swipe spinner is stopped by the result and error callbacks.
        recyclerView.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadError(int code, String errorstr) {
        // 252: the user is not a member of this card
        if (code == 252){
            // Before onAttach, or with a non-Activity context, activity is null, so nothing is
            // shown and the screen stays open.
            if(activity != null){
                AppUtils.showMessage("You are not member of this card.", activity);
                activity.finish();
            }
        }else{
            // Any other code shows errorstr and the reconnect button in place of the spinner.
            recyclerView.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
            reconnectButton.setVisibility(View.VISIBLE);
            reloadMessage.setVisibility(View.VISIBLE);
            reloadMessage.setText(errorstr);
            reloadProgress.setVisibility(View.GONE);
        }
        // Runs in both branches, so a pull-to-refresh spinner does not keep turning after an
        // error.
        swipeRefresh.setRefreshing(false);
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }

    }

    @Override
    public void onClick(View v) {
        if (creditUnit == null || creditUnit.isEmpty()){
            loadCredits();
        }else{
            loadCreditTransactions();
        }
    }

    private void loadCredits() {
        AsyncTask<Integer, Integer, CreditResponse> loadTask = new CreditsLoadTask(getContext(), cardId, this);

        try {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as the non-252 error branch, including stopping the refresh spinner.
     */
    public void showError(String msg) {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.VISIBLE);
        reloadMessage.setVisibility(View.VISIBLE);
        reloadMessage.setText(msg);
        reloadProgress.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onTransactionsLoaded(ArrayList<CreditTransaction> transactions, Double amount) {
        Log.d(tag, "getCreditsSuccess: "+transactions.size() );

        swipeRefresh.setRefreshing(false);
        // The server's amount replaces any amountText built in onCreditsLoaded.
        amountText = AppUtils.formatAmount(getContext(), amount);
        // Here canBuy comes from the activity, while onCreditsLoaded passes the credit's own flag.
        boolean canBuy = ((CreditsActivity)getActivity()).canBuy();
        ((CreditsActivity)getActivity()).setCreditInfo(amount, amountText, creditName, creditUnit, canBuy);
        // Created once; later loads call update, so the layout manager and adapter are attached
        // only on the first result.
        if (adapter == null) {
            adapter = new TransactionsAdapter(getContext(), transactions, amountText, creditUnit, cardId);

            recyclerView.setVisibility(View.VISIBLE);
            reloadLayout.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);

        } else {
            adapter.update(transactions, amountText);
        }
    }

    @Override
    public void onCreditsLoaded(ArrayList<Credit> credits) {
        // With no credits, the error view shows with its reconnect button.
        if(credits == null || credits.isEmpty()){
            showError(getString(R.string.no_credit));
            return;
        }
        // Uses the first credit whose cdid matches. If none matches, transactions are never loaded
        // and the error view shows.
        for (int i = 0, n = credits.size(); i < n; i++) {
            Credit credit = credits.get(i);
            // contentEquals throws if creditDefId is null, so the "cdid" argument must be present
            // whenever this path runs.
            if (credit.cdid.contentEquals(creditDefId)) {
                creditName = credit.credit_name;
                creditUnit = credit.credit_unit;
                // For 12.00004, integer is 12 and the difference is below 0.0001, so "12" replaces
                // "12.00"; for 12.5, Math.round gives 13, and the difference of 0.5 keeps "12.50".
                int integer = (int) Math.round(credit.amount);
                // %.2f formats with the default locale, so the decimal separator follows the
                // device setting.
                amountText = String.format("%.2f", credit.amount);
                // Whole amounts are shown without decimals
                if ((Math.abs(integer - credit.amount) < 0.0001)) {
                    amountText = String.valueOf(integer);
                }
                ((CreditsActivity) getActivity()).setCreditInfo(credit.amount, amountText, creditName, creditUnit, credit.canBuy);
                // The unit is now set, so the transactions request goes out, and a later reconnect
                // skips the credit lookup.
                loadCreditTransactions();
                return;
            }
        }
        showError(getString(R.string.no_credit));
    }
}
