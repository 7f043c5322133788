/*
 * Click handler for the help-desk send button: it gives the fragment a new HelpDeskPoster and
 * submits the current message.
 */
package app.feed;

import android.view.View;

import app.task.HelpDeskPoster;

class SendClickListener implements View.OnClickListener {

   final HelpDeskFragment helpDeskFragment;

   SendClickListener(HelpDeskFragment helpDeskFragment) {
      this.helpDeskFragment = helpDeskFragment;
   }

   @Override
   public void onClick(View v) {
      HelpDeskFragment fragment = this.helpDeskFragment;
      // A new poster is made for each click, so every submission gets its own poster object rather
      // than the one used before.
      fragment.helpDeskPoster = new HelpDeskPoster(fragment.context, fragment.listener);
      this.helpDeskFragment.setPoster(this.helpDeskFragment.helpDeskPoster);
      this.helpDeskFragment.submitMessage();
   }
}
