/*
 * A LiveData observer. Each url value emitted goes straight to launchLinePay unchanged, repeats
 * included.
 */
package callbacks;

import androidx.lifecycle.Observer;

import com.synera.cards.client.LinePayActivity;

/**
 * Opens the LINE Pay page the server answered.
 */
public class LineResponseObserver implements Observer<String> {
    private final LinePayActivity activity;

    public LineResponseObserver(LinePayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(String url) {
        activity.launchLinePay(url);
    }
}
