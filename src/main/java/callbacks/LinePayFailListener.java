/*
 * A dialog button handler. It sets RESULT_CANCELED and then finishes the LINE Pay screen, and
 * which button was pressed is never checked.
 */
package callbacks;

import android.app.Activity;
import android.content.DialogInterface;

import com.synera.cards.client.LinePayActivity;

/**
 * OK on "not success": the LINE Pay screen closes without a payment.
 */
public class LinePayFailListener implements DialogInterface.OnClickListener {
    private final LinePayActivity activity;

    public LinePayFailListener(LinePayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
