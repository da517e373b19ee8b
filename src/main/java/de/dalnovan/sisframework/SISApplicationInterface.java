/*
 * Contract for an application hosting the framework: it starts initialization, supplies the
 * notification launch intent and status-bar icon, and manages initialization listeners.
 */
package de.dalnovan.sisframework;

import android.content.Intent;

public interface SISApplicationInterface {
    void initializeFramework();
    Intent getActivityLaunchIntent();
    int getStatusBarNotificationIconResource();

    void registerSISFrameworkInitializationListener(OnInitializationDoneListener onInitializationDoneListener);

    void unRegisterInitializationListener(OnInitializationDoneListener sisInitializationListenersHelper);
}
