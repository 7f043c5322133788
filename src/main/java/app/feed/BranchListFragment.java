/*
 * Shows a paged list of branches that a BranchLoader fetches through the LoaderManager under
 * loader id 1100. onCreateView starts the first load from offset 0 and shows a full-screen store
 * progress state. onLoadFinished builds the BranchListAdapter from the first result, then appends
 * later pages. A progress layout serves as the list footer for loading, error and retry. The
 * shared loading flag lets only one load run at a time, and it stays set after a failure until a
 * retry button clears it. Tapping a branch opens MapActivity with the card id and the branch id.
 */
package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.synera.cards.client.MapActivity;
import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

import app.adapter.BranchListAdapter;
import app.loader.BranchLoader;
import app.support.LocationHelper;

public class BranchListFragment extends AnalyticsFragment implements LoaderManager.LoaderCallbacks, BranchListAdapter.BranchAdapterListener, LocationHelper.LocationCallbacks {
   OnlineCardListener cardListener;
   MyRecyclerView branchList;
   BranchListAdapter branchAdapter;
   private LoaderManager loaderManager;
   private View progressLayout;
   private View progressIndicator;
   private View errorView;
   private View reconnectButton;
   private ProgressBar storeProgress;
   private TextView storeMessage;
   private Button storeReconnectButton;
   private String cardId;
   /**
    * True while a load is outstanding; loadBranches does nothing while it is set, and
    * onLoadFinished ignores results that arrive while it is false.
    */
   boolean loading = false;
   /**
    * Offset of the last requested page, reused by BranchRetryClickListener to repeat a failed
    * page.
    */
   int currentOffset = 0;
   private String keyword = null;

   /**
    * Switches the footer to its loading look: spinner shown, error text and reconnect button
    * hidden. errorView is hidden only under the reconnectButton check, because both come from the
    * same inflated layout.
    */
   final void showLoadingState() {
      if(this.progressLayout != null) {
         this.progressLayout.setVisibility(View.VISIBLE);
         if(this.reconnectButton != null) {
            this.reconnectButton.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
         }

         if(this.progressIndicator != null) {
            this.progressIndicator.setVisibility(View.VISIBLE);
         }
      }

   }

   public void filterBranches(String query) {
      if(this.branchAdapter != null) {
         this.branchAdapter.filter(query);
      }

   }

   /**
    * State 0 shows the full-screen spinner, 1 hides all store widgets once the list has content,
    * and 2 shows the message and reconnect button after a failed first load. Any other value
    * changes nothing.
    */
   public void showStoreState(int state) {
      switch(state) {
      case 0:
         this.storeProgress.setVisibility(View.VISIBLE);
         this.storeMessage.setVisibility(View.GONE);
         this.storeReconnectButton.setVisibility(View.GONE);
         break;
      case 1:
         this.storeProgress.setVisibility(View.GONE);
         this.storeMessage.setVisibility(View.GONE);
         this.storeReconnectButton.setVisibility(View.GONE);
         break;
      case 2:
         this.storeProgress.setVisibility(View.GONE);
         this.storeMessage.setVisibility(View.VISIBLE);
         this.storeReconnectButton.setVisibility(View.VISIBLE);
      default:
         break;
      }
   }

   public void setSearchParams(String keyword, String cardId) {
      this.keyword = keyword;
      this.cardId = cardId;
   }

   /**
    * Ignored while another load is running. Otherwise it records the offset and packs it with the
    * optional keyword into the loader arguments. restartLoader drops any earlier loader with id
    * 1100, so every accepted call runs a fresh query.
    */
   public void loadBranches(int offset, String keyword) {
      if(!this.loading) {
         this.currentOffset = offset;
         this.loading = true;
         Bundle args = new Bundle();
         args.putInt("offset", offset);
         if(keyword != null) {
            args.putString("keyword", keyword);
         }

         if(this.branchList != null) {
            this.showLoadingState();
         }

         // The manager is fetched lazily, because this method can run before onCreateView has
         // cached it.
         if(this.loaderManager == null) {
            this.loaderManager = this.getLoaderManager();
         }

         this.loaderManager.restartLoader(1100, args, this);
      }

   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         // The host activity must implement OnlineCardListener; a host that does not is rejected
         // at attach with a ClassCastException naming the activity.
         this.cardListener = (OnlineCardListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public Loader<ArrayList<Branch>> onCreateLoader(int id, Bundle args) {
      // The per-request keyword comes from the arguments and may be null. The loader also gets the
      // keyword stored by setSearchParams.
      String searchKeyword = args.getString("keyword");
      return new BranchLoader(this.getActivity(),
              args.getInt("offset"),
              searchKeyword,
              this.keyword);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View localView = inflater.inflate(R.layout.fragment_branches, container, false);
      this.branchList = localView.findViewById(R.id.fragment_onlinecard);
      // The progress layout is inflated against the list without being attached; it later becomes
      // the adapter footer in onLoadFinished.
      this.progressLayout = inflater.inflate(R.layout.list_progress, this.branchList, false);
      this.progressIndicator = this.progressLayout.findViewById(R.id.list_progress);
      this.errorView = this.progressLayout.findViewById(R.id.list_error);
      this.reconnectButton = this.progressLayout.findViewById(R.id.activity_onlinecard_reconnect);
      this.reconnectButton.setOnClickListener(new BranchRetryClickListener(this));
      this.storeProgress = localView.findViewById(R.id.activity_store_progress);
      this.storeMessage = localView.findViewById(R.id.activity_store_msg);
      this.storeReconnectButton = localView.findViewById(R.id.activity_store_reconnect);
      this.storeReconnectButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // A failed first load leaves loading true, so it is cleared here or loadBranches would
            // ignore the retry.
            BranchListFragment.this.loading = false;
            BranchListFragment.this.showStoreState(0);
            BranchListFragment.this.loadBranches(0, null);
         }
      });
      if(this.loaderManager == null) {
         this.loaderManager = this.getLoaderManager();
      }

      // On a recreated view while a load is still running, no second load is started. initLoader
      // reuses a loader with id 1100 if one exists and delivers its last result again.
      if(!this.loading) {
         this.loading = true;
         this.showStoreState(0);
         Bundle args = new Bundle();
         args.putString("keyword", null);
         args.putInt("offset", 0);
         this.loaderManager.initLoader(1100, args, this);
      }

      this.branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
               // Any failure while building or starting the map intent is only printed, so a bad
               // row cannot crash the list.
               Branch item = (Branch)BranchListFragment.this.branchAdapter.getItem(position);
               Intent intent = new Intent(BranchListFragment.this.getActivity(), MapActivity.class);
               intent.putExtra("cardid", BranchListFragment.this.cardId);
               intent.putExtra("ooi_arg", item.id);
               BranchListFragment.this.startActivity(intent);
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      });
      return localView;
   }

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      ArrayList list = (ArrayList)data;
      // Results that arrive while no load is pending, such as a result delivered again, are
      // dropped.
      if(this.loading) {
         this.loading = false;
         // With no adapter yet, this is the first page: a non-null list builds the adapter, and
         // null shows the store error state.
         if(this.branchAdapter == null) {
            if(list != null) {
               this.showStoreState(1);
               this.branchList.setVisibility(View.VISIBLE);
               this.branchAdapter = new BranchListAdapter(this.getActivity(),
                       this.cardId,
                       list,
                       this);
               this.branchAdapter.setFooter(this.progressLayout);
               this.branchList.setAdapter(this.branchAdapter);
            } else {
               // Loading is left true after a failed first load, so only the store reconnect
               // button can start the next attempt.
               this.loading = true;
               this.showStoreState(2);
            }
         } else {
            String loadedKeyword = ((BranchLoader)loader).keyword;
            // An empty later page marks the end for the loaded keyword and hides the footer. For
            // example, offset 40 returning 0 rows stops further paging.
            if(list != null && list.size() == 0) {
               this.branchAdapter.setEndReached(true, loadedKeyword);
               if(this.progressLayout != null) {
                  this.progressLayout.setVisibility(View.GONE);
               }

            } else if(list == null) {
               this.loading = false;
               if(this.progressLayout != null) {
                  this.progressLayout.setVisibility(View.VISIBLE);
                  if(this.reconnectButton != null) {
                     this.reconnectButton.setVisibility(View.VISIBLE);
                     this.errorView.setVisibility(View.VISIBLE);
                  }

                  if(this.progressIndicator != null) {
                     this.progressIndicator.setVisibility(View.GONE);
                  }
               }

               // The footer shows the error and reconnect button, and loading is set back to true
               // so no other load starts until BranchRetryClickListener clears it.
               this.loading = true;
            } else {
               this.branchAdapter.appendBranches(list, loadedKeyword);
            }

            this.branchAdapter.notifyDataSetChanged();
         }
      }

   }

   @Override
   public void onLocationUpdate(double latitude, double longitude) {
   }

   @Override
   public void onLoaderReset(Loader loader) {
   }

   public interface OnlineCardListener {

   }
}
