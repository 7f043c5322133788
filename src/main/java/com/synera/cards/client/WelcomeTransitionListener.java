/*
 * Runs the welcome screen's next steps only when its opening transition ends, so the buttons get
 * their listeners after they have moved. Only the end callback does anything; the other callbacks
 * are empty.
 */
package com.synera.cards.client;

import androidx.annotation.NonNull;
import androidx.transition.Transition;

/**
 * When the welcome screen has moved its buttons into place, they get their listeners and a
 * signed-in account is routed on, unless an upgrade is required: then only the upgrade dialog shows.
 */
class WelcomeTransitionListener implements Transition.TransitionListener {
    final WelcomeActivity activity;

    WelcomeTransitionListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransitionEnd(@NonNull Transition transition) {
        // Runs before the upgrade check, so the buttons get their listeners whether or not an
        // upgrade is required.
        activity.setupLoginButtons();
        if (!activity.isUpgradeRequired()) {
            activity.checkAccountAndLogin();
        }
    }

    @Override
    public void onTransitionStart(@NonNull Transition transition) {
    }

    @Override
    public void onTransitionCancel(@NonNull Transition transition) {
    }

    @Override
    public void onTransitionPause(@NonNull Transition transition) {
    }

    @Override
    public void onTransitionResume(@NonNull Transition transition) {
    }
}
