/*
 * Help-desk chat screen for one card, built on CardHomeFragment. It reads the card's messages that
 * are not status 'D' from CardProvider in timestamp order, and fetches newer ones with
 * MessageFetchTask. One static instance is cached and reused when the same card is requested
 * again, with a pending refresh that resumePendingUpdate runs. The fullReload and updateInProgress
 * flags decide whether a fetch may start and how notifyDataChanged scrolls once results arrive. An
 * initial text passed in is posted once, automatically, when the view is created.
 */
package app.feed;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import app.adapter.FeedAdapter;
import app.support.AppUtils;
import app.task.HelpDeskPoster;
import app.task.MessageFetchTask;

public class HelpDeskFragment extends CardHomeFragment {
   /**
    * Shared across calls to obtainInstance; clearInstance drops it so the next call builds a new
    * fragment.
    */
   private static HelpDeskFragment cachedInstance;
   HelpDeskPoster helpDeskPoster;
   private String initialText = null;
   /**
    * True for a load from the start, which ends at the newest message; false for an incremental
    * fetch, which keeps the reader's place.
    */
   private boolean fullReload = true;
   private boolean pendingUpdate = false;
   private boolean updateInProgress = false;

   public static void clearInstance() {
      cachedInstance = null;
   }

   // Reuses the cached fragment when it already shows the same card
   public static HelpDeskFragment obtainInstance(String cardId, String initText) {
      if(cardId != null) {
         FeedFragment cached = cachedInstance;
         // On reuse, the new initial text replaces the old one, a refresh is queued for
         // resumePendingUpdate, and the in-progress flag is cleared so that refresh is not
         // blocked.
         if(cached != null && cardId.contentEquals(cached.cardId)) {
            cachedInstance.initialText = initText;
            cachedInstance.pendingUpdate = true;
            cachedInstance.updateInProgress = false;
            return cachedInstance;
         }
      }

      // Any other card id, including null, replaces the cached fragment with a new one carrying
      // the card id and initial text as arguments.
      cachedInstance = new HelpDeskFragment();
      Bundle arguments = new Bundle();
      arguments.putString("card_id", cardId);
      arguments.putString("initstring", initText);
      cachedInstance.setArguments(arguments);
      return cachedInstance;
   }

   @Override
   public void notifyDataChanged() {
      int lastItem = 0;
      Cursor messageCursor = this.context.getContentResolver().query(CardProvider.MSGS_URI,
            new String[] {"msg_id", "msg", "timestamp", "image", "usertype"},
            "card_id like ? and status <> 'D'",
            new String[] {
                    this.cardId
            },
            "timestamp" + " asc");
      Log.d("mymy CardHome mHelpDesk refresh", messageCursor.getCount() + ";");
      LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
      // The last visible position and the item count are read before the cursor changes, so they
      // describe the list the user was looking at.
      lastItem = layoutManager.findLastVisibleItemPosition();
      int itemCount = this.recyclerView.getAdapter().getItemCount();
      this.adapter.changeCursor(messageCursor);
      this.adapter.notifyDataSetChanged();
      this.updateInProgress = false;

      if (!this.fullReload){
         // The gap is measured only on an incremental fetch. For example, 50 items with the last
         // visible at 45 gives 5, and scrollToOffsetFromEnd(5) runs; with the last visible at 49
         // the gap is 1, so it falls through to 0.
         int remaining = itemCount - lastItem;
         if (remaining >= 2){
            if (itemCount > lastItem) scrollToOffsetFromEnd(remaining);
            return;
         }
      }

      scrollToOffsetFromEnd(0);
   }

   @Override
   protected void refreshFeeds() {
      Log.d("mymy update task", this.untilTime + ";");
      // An untilTime of -1, or a fetch already running, skips the fetch and only ends the loading
      // state. A non-zero untilTime marks the fetch as incremental for notifyDataChanged.
      if (this.untilTime != -1L && !this.updateInProgress) {
         if (this.untilTime != 0L) {
            this.fullReload = false;
         }
         this.updateInProgress = true;
         Bundle bundle = new Bundle();
         bundle.putString("card_id", this.cardId);
         bundle.putLong("to", this.untilTime);
         this.executeTask(bundle, new MessageFetchTask(this.context, this.listener));
      } else {
         this.setLoading(false);
      }
   }

   public void resumePendingUpdate() {
      if(this.pendingUpdate) {
         this.pendingUpdate = false;
         this.refreshFeeds();
      }

   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTaskName("TASK_HELPDESK");
      this.setRetainInstance(false);
      if(savedInstanceState == null) {
         Bundle arguments = this.getArguments();
         if(arguments != null) {
            this.initialText = arguments.getString("initstring");
         }
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Cursor messageCursor = this.context.getContentResolver().query(CardProvider.MSGS_URI,
              new String[] {"msg_id", "msg", "timestamp", "image", "usertype"},
              "card_id like ? and status <> 'D'",
              new String[] {
                this.cardId
              },
              "timestamp" + " asc");
      // Cursor, layout and poster are set before super.onCreateView, so they are in place when the
      // inherited view setup runs.
      this.swapCursor(messageCursor);
      this.setLayoutRes(R.layout.fragment_mhelpdesk);
      this.helpDeskPoster = new HelpDeskPoster(this.context, this.listener);
      this.setPoster(this.helpDeskPoster);
      View view = super.onCreateView(inflater, container, savedInstanceState);
      this.sendButton.setOnClickListener(new SendClickListener(this));
      this.addImageButton.setOnClickListener(new AttachImageClickListener(this));
      // The initial text is posted right after the views exist, then cleared so a later view
      // rebuild does not send it twice.
      if(this.initialText != null) {
         this.commentText.setText(this.initialText);
         this.initialText = null;
         this.helpDeskPoster = new HelpDeskPoster(this.context, this.listener);
         this.setPoster(this.helpDeskPoster);
         this.submitMessage();
      }
      this.adapter.setShowFooter(true);
      ((LinearLayoutManager)this.recyclerView.getLayoutManager()).setStackFromEnd(true);
      this.adapter.setCallback(new FeedAdapter.FeedAdapterCallback() {
         @Override
         public void onRefresh() {
            HelpDeskFragment.this.refreshFeeds();
         }

         @Override
         public View bindView(int position, String type, View itemView) {
            return itemView;
         }
      });
      this.recyclerView.setAdapter(this.adapter);
      this.adapter.setUserAvatar(this.callback.getUid(), R.drawable.ic_avatar);
      this.adapter.setUrlFormat("%s?token=%s&uuid=%s");
      // Type codes pair with the item layouts by position: "M" uses item_helpdesk_m and "C" uses
      // item_helpdesk_c.
      this.adapter.setTypeCodes(new String[] {"M", "C"});
      this.adapter.setItemLayouts(new Integer[] {R.layout.item_helpdesk_m,
              R.layout.item_helpdesk_c});
      int connectionType = AppUtils.getConnectionType(this.getActivity());
      // A connection type of -1 skips the first fetch, and the screen shows only the locally
      // stored messages.
      if(connectionType != -1) {
         this.refreshFeeds();
      }
      return view;
   }

   @Override
   public void onRefresh() {
      // A manual refresh always fetches from 0 as a full reload. It sets updateInProgress directly
      // and does not check it, so it can start while another fetch runs.
      this.untilTime = 0L;
      this.fullReload = true;
      this.updateInProgress = true;
      Bundle bundle = new Bundle();
      bundle.putString("card_id", this.cardId);
      bundle.putLong("to", 0L);
      this.executeTask(bundle, new MessageFetchTask(this.context, this.listener));
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   @Override
   protected void initLongClickListener() {

   }
}
