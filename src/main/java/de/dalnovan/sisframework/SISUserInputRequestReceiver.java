/*
 * Receives a broadcast that carries a request type id, a request id and an optional Serializable
 * payload, and dispatches it to one of twelve abstract hooks that a subclass implements. onReceive
 * reads the extras and hands them to handleRequest, whose switch picks the hook by type id. For
 * types 1 and 2 a built-in reaction runs first (a critical-message activity or a toast), then the
 * subclass hook. The request id is passed through unchanged so the subclass can tie its answer to
 * the request.
 */
package de.dalnovan.sisframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.Serializable;

public abstract class SISUserInputRequestReceiver extends BroadcastReceiver
{
    private static final String TAG  = SISUserInputRequestReceiver.class.getSimpleName();
    /**
     * Extra keys a sender must use: REQUEST_TYPE_ID selects the hook, REQUEST_ID is forwarded
     * untouched, and REQUEST_DATA holds the Serializable payload.
     */
    public static final String REQUEST_TYPE_ID = "requestTypeId";
    public static final String REQUEST_ID = "requestId";
    public static final String REQUEST_DATA = "requestData";

    /**
     * Final, so a subclass cannot bypass the dispatch; it only supplies the hooks.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // A missing type extra yields -1, which matches no case, so the broadcast is only logged
        // and then dropped.
        int requestTypeId = intent.getIntExtra(REQUEST_TYPE_ID, -1);
        int requestId = intent.getIntExtra(REQUEST_ID, -1);
        SISLog.d(TAG,"onReceive(): requestTypeId[%d], requestId[%d]", requestTypeId, requestId);
        // The payload is null when the intent has no REQUEST_DATA extra, so every hook must accept
        // null data.
        handleRequest(context, requestTypeId, requestId, intent.getSerializableExtra(REQUEST_DATA));
    }

    private void handleRequest(Context context, int requestTypeId, int idRequest, Serializable data)
    {
        // Example: requestTypeId 101 with requestId 7 calls onCommandPinCreationRequested(context,
        // 7, data) and nothing else, because each case ends with break.
        switch(requestTypeId)
        {
            case 200:
                onCrowdUserAgreementForRecordingRequested(context, idRequest, data);
                break;
            case 100:
                onCommandPinEnterRequested(context, idRequest, data);
                break;
            case 101:
                onCommandPinCreationRequested(context, idRequest, data);
                break;
            case 102:
                onCommandPinChangeRequested(context, idRequest, data);
                break;
            case 103:
                onCommandUserKeyEnterRequested(context, idRequest, data);
                break;
            case 104:
                onCommandUserKeyChangeRequested(context, idRequest, data);
                break;
            case 105:
                onCommandUserKeyInvalidInfoRequested(context, idRequest, data);
                break;
            case 1:
                // The built-in critical-message screen is launched before the subclass hook runs,
                // so the hook cannot suppress it.
                onMgrInvalidSflLicenseErrorPriv(context, idRequest, data);
                onMgrInvalidSflLicenseError(context, idRequest, data);
                break;
            case 3:
                onMgrLocationProvidersDisabled(context, idRequest, data);
                break;
            case 4:
                onMgrPushMessage(context, idRequest, data);
                break;
            case 5:
                onMgrPushSchedule(context, idRequest, data);
                break;
            case 2:
                onMgrSandBoxModeActivePriv(context, idRequest, data);
                onMgrSandBoxModeActive(context, idRequest, data);
                break;
            default:
                break;
        }
    }

    /**
     * Built-in reaction for type 2: it shows a short toast whatever the subclass does, and it
     * ignores the request id and the payload.
     */
    private void onMgrSandBoxModeActivePriv(Context context, int idRequest, Serializable data)
    {
        Toast.makeText(context, "SandBox mode active", Toast.LENGTH_SHORT).show();
    }

    private void onMgrInvalidSflLicenseErrorPriv(Context context, int idRequest, Serializable lib)
    {
        Intent intentCriticalMessageActivity = new Intent(context, SISCriticalMessageActivity.class);
        // The payload goes in through %s, so a null payload reads as "null" and any other object
        // appears as its toString() text.
        String libs = String.format("No permission to use %s library", lib);
        // Needed because the receiver's context is not an activity, and Android rejects starting
        // an activity from such a context without a new task.
        intentCriticalMessageActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentCriticalMessageActivity.putExtra("sis_critical_message", libs);
        context.startActivity(intentCriticalMessageActivity);
    }

    protected abstract void onCrowdUserAgreementForRecordingRequested(Context context, int idRequest, Serializable data);
    protected abstract void onCommandPinEnterRequested(Context context, int idRequest, Serializable data);
    protected abstract void onCommandPinCreationRequested(Context context, int idRequest, Serializable data);
    protected abstract void onCommandPinChangeRequested(Context context, int idRequest, Serializable data);
    protected abstract void onCommandUserKeyEnterRequested(Context context, int idRequest, Serializable data);
    protected abstract void onCommandUserKeyChangeRequested(Context context, int idRequest, Serializable data);
    protected abstract void onCommandUserKeyInvalidInfoRequested(Context context, int idRequest, Serializable data);
    protected abstract void onMgrInvalidSflLicenseError(Context context, int idRequest, Serializable data);
    protected abstract void onMgrLocationProvidersDisabled(Context context, int idRequest, Serializable data);
    protected abstract void onMgrPushMessage(Context context, int idRequest, Serializable data);
    protected abstract void onMgrPushSchedule(Context context, int idRequest, Serializable data);
    protected abstract void onMgrSandBoxModeActive(Context context, int idRequest, Serializable data);
}
