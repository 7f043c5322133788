/*
 * Click handler for the attach-image button; it only forwards the click to
 * HelpDeskFragment.pickImage.
 */
package app.feed;

import android.view.View;

class AttachImageClickListener implements View.OnClickListener {

   final HelpDeskFragment helpDeskFragment;

   AttachImageClickListener(HelpDeskFragment helpDeskFragment) {
      this.helpDeskFragment = helpDeskFragment;
   }

   @Override
   public void onClick(View v) {
      this.helpDeskFragment.pickImage();
   }
}
