/*
 * Click handler for the footer's reconnect button; it retries the page that failed.
 */
package app.feed;

import android.view.View;

class BranchRetryClickListener implements View.OnClickListener {

   final BranchListFragment branchFragment;

   BranchRetryClickListener(BranchListFragment branchFragment) {
      this.branchFragment = branchFragment;
   }

   @Override
   public void onClick(View v) {
      this.branchFragment.showLoadingState();
      BranchListFragment fragment = this.branchFragment;
      // The flag is cleared because a failed page leaves loading true, and loadBranches would
      // otherwise ignore the request. The retry repeats currentOffset with no keyword.
      fragment.loading = false;
      fragment.loadBranches(fragment.currentOffset, null);
   }
}
