/*
 * Base fragment that logs a Firebase Analytics screen-view event each time it resumes. The screen
 * name is the runtime class's simple name, so each subclass reports under its own name without
 * extra code.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsFragment extends Fragment {

    private FirebaseAnalytics analytics = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The analytics instance is fetched on attach; onResume skips logging while it is still
        // null.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle bundle = new Bundle(); bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.getClass().getSimpleName());
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}
