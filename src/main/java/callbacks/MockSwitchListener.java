/*
 * Toggles the four mock field rows together. Checked shows them, and unchecked hides them with
 * GONE so they take no space. Their text stays, but DebugApplyListener reads the uuid, token and
 * uid only while the switch is on.
 */
package callbacks;

import android.view.View;
import android.widget.CompoundButton;

import com.synera.cards.client.DebugActivity;

/**
 * The mock switch of the debug screen: on, it shows the fields of the device and user to act as
 * (uuid, token, uid, username), which apply then takes.
 */
public class MockSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final DebugActivity activity;

    public MockSwitchListener(DebugActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        int visibility = checked ? View.VISIBLE : View.GONE;
        activity.uuidLayout.setVisibility(visibility);
        activity.tokenLayout.setVisibility(visibility);
        activity.uidLayout.setVisibility(visibility);
        activity.usernameLayout.setVisibility(visibility);
    }
}
