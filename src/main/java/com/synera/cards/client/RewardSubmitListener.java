/*
 * Checks the reward form and, when it is valid, closes the card dialog and submits the form
 * through loader 3.
 */
package com.synera.cards.client;

import android.view.View;

import com.synera.cards.shwepalin.R;

class RewardSubmitListener implements View.OnClickListener {
    final RewardActivity activity;

    RewardSubmitListener(RewardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The raw ID text must be exactly 13 characters; null, empty or any other length sets an
        // error on the field and stops.
        if (activity.idInput.getRawText() == null || activity.idInput.getRawText().isEmpty() || activity.idInput.getRawText().length() != 13) {
            activity.idInput.setError("Invalid input");
            return;
        }

        // The card parts must be 4, 2 and 4 characters long. For example, 1234, 56 and 7890 become
        // "1234-56xx-xxxx-7890", so only those ten digits are sent. Any other lengths show the
        // error icon instead.
        if (activity.cardFirstInput.length() == 4 && activity.cardSecondInput.length() == 2 && activity.cardLastInput.length() == 4) {
            String maskedCardNumber = String.format("%s-%sxx-xxxx-%s", activity.cardFirstInput.getText().toString(), activity.cardSecondInput.getText().toString(),
                    activity.cardLastInput.getText().toString());
            // idNumber and cardNumber are set on the callbacks before initLoader, which is given
            // those same callbacks.
            RewardActivity.RewardLoaderCallbacks callbacks = activity.loaderCallbacks;
            callbacks.idNumber = activity.idInput.getRawText();
            callbacks.cardNumber = maskedCardNumber;
            activity.cardDialog.dismiss();
            activity.createProgress();
            activity.getSupportLoaderManager().initLoader(3, null, activity.loaderCallbacks);

        } else {
            activity.cardErrorIcon.setVisibility(View.VISIBLE);
            activity.cardErrorIcon.setImageResource(R.drawable.ic_close_black_24dp);
        }
    }
}
