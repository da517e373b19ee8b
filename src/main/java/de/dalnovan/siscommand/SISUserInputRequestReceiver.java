package de.dalnovan.siscommand;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import de.dalnovan.siscommand.activities.AppPinActivity;
import de.dalnovan.siscommand.activities.UserKeyActivity;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.Serializable;

/**
 * Opens the screen for each user input request of the framework. The screens answer through
 * SISManager.GetSISUserInputWrapper().returnResponse with the request id they were given.
 */
public class SISUserInputRequestReceiver extends de.dalnovan.sisframework.SISUserInputRequestReceiver {

    private static final String TAG = SISUserInputRequestReceiver.class.getSimpleName();

    /**
     * Set by the invalid key info (105), which the framework sends right before it asks for the
     * key again (103), so that prompt shows why.
     */
    private boolean mUserKeyInvalid = false;

    private void startRequestActivity(Context context, Class<?> activityClass, int idRequest, int requestType) {
        Intent intent = new Intent(context, activityClass);
        // Receivers are no activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("requestId", idRequest);
        intent.putExtra("requestType", requestType);
        context.startActivity(intent);
    }

    @Override
    protected void onCrowdUserAgreementForRecordingRequested(Context context, int idRequest, Serializable data) {
        // The app uses no crowd library.
        SISLog.d(TAG, "crowd user agreement requested");
    }

    @Override
    protected void onCommandPinEnterRequested(Context context, int idRequest, Serializable data) {
        startRequestActivity(context, AppPinActivity.class, idRequest, AppPinActivity.REQUEST_INPUT);
    }

    @Override
    protected void onCommandPinCreationRequested(Context context, int idRequest, Serializable data) {
        startRequestActivity(context, AppPinActivity.class, idRequest, AppPinActivity.REQUEST_CREATION);
    }

    @Override
    protected void onCommandPinChangeRequested(Context context, int idRequest, Serializable data) {
        startRequestActivity(context, AppPinActivity.class, idRequest, AppPinActivity.REQUEST_CHANGE);
    }

    @Override
    protected void onCommandUserKeyEnterRequested(Context context, int idRequest, Serializable data) {
        int requestType = mUserKeyInvalid ? UserKeyActivity.REQUEST_INVALID : UserKeyActivity.REQUEST_CREATION;
        mUserKeyInvalid = false;
        startRequestActivity(context, UserKeyActivity.class, idRequest, requestType);
    }

    @Override
    protected void onCommandUserKeyChangeRequested(Context context, int idRequest, Serializable data) {
        startRequestActivity(context, UserKeyActivity.class, idRequest, UserKeyActivity.REQUEST_CHANGE);
    }

    @Override
    protected void onCommandUserKeyInvalidInfoRequested(Context context, int idRequest, Serializable data) {
        mUserKeyInvalid = true;
    }

    @Override
    protected void onMgrInvalidSflLicenseError(Context context, int idRequest, Serializable data) {
        // The framework has already opened SISCriticalMessageActivity.
        SISLog.d(TAG, "no permission for library " + data);
    }

    @Override
    protected void onMgrLocationProvidersDisabled(Context context, int idRequest, Serializable data) {
        // data lists the disabled sensing modalities; the user switches them on in the settings.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onMgrPushMessage(Context context, int idRequest, Serializable data) {
        // The framework already requested the update; NewDataNotificationHelper notifies of the
        // new messages.
        SISLog.d(TAG, "push message");
    }

    @Override
    protected void onMgrPushSchedule(Context context, int idRequest, Serializable data) {
        // The framework already requested the update of the team schedule.
        SISLog.d(TAG, "push schedule");
    }

    @Override
    protected void onMgrSandBoxModeActive(Context context, int idRequest, Serializable data) {
        // The framework has already shown its toast.
        SISLog.d(TAG, "sandbox mode active");
    }
}
