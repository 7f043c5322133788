/*
 * Checks the card entry dialog's input when submit is tapped, then starts the point-use loader. A
 * failed ID check or wrong code lengths stop it and flag the field; valid input is stored on the
 * loader before it starts.
 */
package app.feed;

import android.view.View;

import com.synera.cards.shwepalin.R;

class CardNumberSubmitListener implements View.OnClickListener {
    final PointFragment.PointUseLoader owner;
    CardNumberSubmitListener(PointFragment.PointUseLoader owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        PointFragment frag = owner.fragment;

        // The raw ID text must be exactly 13 characters; a null or empty value also gets the
        // error.
        if ((frag.thaiIdInput.getRawText() == null) ||
                frag.thaiIdInput.getRawText().isEmpty() ||
                frag.thaiIdInput.getRawText().length() != 13) {

            frag.thaiIdInput.setError("Invalid input");

        } else if(frag.firstCodeInput.length() != 4 ||
                frag.secondCodeInput.length() != 2 ||
                frag.thirdCodeInput.length() != 4
        ) {
            // The three code parts must be 4, 2 and 4 characters long; otherwise only the
            // wrong-pass icon is shown and nothing is stored.
            frag.creditPassIcon.setVisibility(View.VISIBLE);
            frag.creditPassIcon.setImageResource(R.drawable.ic_credit_pass_wrong);
        } else {
            final String firstCode= frag.firstCodeInput.getText().toString();
            // Only the first, second and last parts are kept, the rest masked, e.g. 1234, 56, 7890
            // gives "1234-56xx-xxxx-7890".
            String remark = String.format("%s-%sxx-xxxx-%s", firstCode, frag.secondCodeInput.getText().toString(),
                    frag.thirdCodeInput.getText().toString());

            // The loader reads these pending values, so they must be set before initLoader runs
            // below.
            frag.useLoader.pendingSerial = frag.thaiIdInput.getRawText();
            frag.useLoader.pendingRemark = remark;

            owner.addinDialog.dismiss();
            if(frag.pointListener != null)
                frag.pointListener.createProgress();

            // If a loader with id 3 already exists, LoaderManager reuses it instead of creating a
            // new one.
            frag.getLoaderManager().initLoader(3, null, frag.useLoader);
        }
    }
}
