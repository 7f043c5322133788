/*
 * A pair of calls that a screen implements to show and hide its progress indicator.
 */
package login;

/**
 * A screen that shows progress while a sign-in runs.
 */
public interface LoginCallback {
    void createProgress();
    void dismisProgress();
}
