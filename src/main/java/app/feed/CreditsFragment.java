/*
 * Lists all credits of one card, fetched with CreditsLoadTask on every resume, on pull-to-refresh
 * and from the reconnect button. The task drives the screen through listener callbacks:
 * createProgress shows the reload layout with its spinner, and dismisProgress shows the list.
 * onLoadError shows the error with a reconnect button or closes the activity, and onCreditsLoaded
 * fills one CreditsAdapter or shows the empty view. The instance is retained across configuration
 * changes, so cardId and the adapter persist while onCreateView rebuilds every view field.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditsAdapter;
import app.support.AppUtils;

import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

import app.task.CreditsLoadTask;

public class CreditsFragment extends BaseFragment implements CreditsLoadTask.CreditsLoadListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout swipeRefresh;
    private String cardId;
    private CreditsAdapter adapter;

    private RecyclerView recyclerView;
    private View reloadLayout;
    private TextView reloadMessage;
    private Button reconnectButton;
    private View emptyView;
    private ProgressBar reloadProgress;
    private Activity activity;

    private String tag = "mymy";




    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate: ");
        super.onCreate(savedInstanceState);
        // With a retained instance the adapter outlives the views, and the next successful load
        // sets it on the new RecyclerView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credits, container, false);

        // Only the card id is read, and getArguments() must be non-null.
        cardId = getArguments().getString("cardid");

        Log.d("mymy initView", "init");

        recyclerView = view.findViewById(R.id.listview);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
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
        emptyView = view.findViewById(R.id.feed_empty);

        // No load starts here; onResume, which follows view creation, triggers the first fetch.
        showLoading();
        return view;
    }
    private void showLoading() {
        Log.d(tag, "setLoading: ");
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.GONE);
        reloadMessage.setVisibility(View.VISIBLE);
        reloadProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        loadCredits();
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume: ");
        super.onResume();


        // Fetches again on every resume, so each return to this screen reloads the list.
        loadCredits();
    }
    private void loadCredits(){


        // A fresh task is needed each time, because an AsyncTask instance can run only once.
        AsyncTask<Integer, Integer, CreditResponse> loadTask = new CreditsLoadTask(getContext(),cardId,this);

        try {
            // Runs on the thread pool instead of the serial default, and a thrown
            // IllegalStateException is only logged.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


    }



    @Override
    public void createProgress() {
        showLoading();
    }

    @Override
    public void dismisProgress() {
        recyclerView.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadError(int code, String errorstr) {

        // 252: the user is not a member of this card
        if (code == 252){
            // With no attached Activity, a 252 error shows nothing and leaves the screen open.
            if(activity != null){
                AppUtils.showMessage("You are not member of this card.", activity);
                activity.finish();
            }
        }else{
            recyclerView.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
            reconnectButton.setVisibility(View.VISIBLE);
            reloadMessage.setVisibility(View.VISIBLE);
            reloadMessage.setText(errorstr);
            reloadProgress.setVisibility(View.GONE);
            // Only this branch stops the refresh spinner; a 252 error leaves it as it is.
            swipeRefresh.setRefreshing(false);
        }
    }




    @Override
    public void onAttach(Context context) {
        Log.d(tag, "onAttach: ");
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }

    }

    @Override
    public void onClick(View view) {
        // Unlike a swipe refresh, a reconnect click switches to the loading state at once, before
        // the task starts.
        showLoading();
        loadCredits();
    }




    @Override
    public void onCreditsLoaded(ArrayList<Credit> credits) {

        // credits must be non-null, because size() is called before any check.
        Log.d(tag, "getCreditsSuccess: "+credits.size() );

        swipeRefresh.setRefreshing(false);

        if(credits.size()>0) {

            // Created once and updated afterwards; setAdapter runs on every non-empty load, which
            // reattaches it to views rebuilt after a configuration change.
            if(adapter == null) {
                adapter = new CreditsAdapter(getContext(), credits, cardId);
            }else{
                adapter.update(credits);
            }

            recyclerView.setVisibility(View.VISIBLE);
            reloadLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        }else {
            // An empty list hides both the list and the reload layout, leaving only the empty
            // view.
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);
        }
    }
}
