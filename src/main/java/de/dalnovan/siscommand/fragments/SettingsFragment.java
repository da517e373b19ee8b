/*
 * Settings screen: a general location-tracking switch bound to SISCommandSFLLibrary, a PIN-change
 * entry shown only when the library requires a PIN, a logout that wipes local data and restarts
 * the app, a feedback mail and a privacy statement. onCreateView wires the views and click
 * handlers and fetches the library. onResume registers an initialization listener with the host
 * activity; once the framework reports OK, the security section is refreshed and the command
 * listener is registered. After that, sensing-modality and info changes refresh the security
 * section again. getInstance hands out one shared instance, and setRetainInstance keeps it across
 * configuration changes.
 */
package de.dalnovan.siscommand.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.PrivacyActivity;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISApplication;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.OnSISCommandSFLListener;
import de.dalnovan.sisframework.sfl.command.SISCommandExponentialBackoffAction;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

public class SettingsFragment extends BaseFragment {

    /**
     * Section holding the change-PIN entry; updateSettingsMenu toggles it based on
     * library.isPinRequired().
     */
    private LinearLayout securityLayout = null;
    private SISCommandSFLLibrary library;
    private View changeAppPinSettings;
    private View logoutButton;
    private Activity activity;
    private TextView userKeyView;
    private View dataPrivacyStatement;
    private View provideFeedback;

    private SwitchCompat mSwitchGeneralLocationTracking;

    /**
     * Only the sensing-modality and info callbacks act, both by refreshing the PIN section; all
     * other events are ignored here.
     */
    private OnSISCommandSFLListener commandListener = new OnSISCommandSFLListener() {
        @Override
        public void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession session, SISSensorManagerSensingModality sensingModality) {
            updateSettingsMenu();
        }

        @Override
        public void onSISCommandInfoChanged(Double value, int info) {
            updateSettingsMenu();
        }

        @Override
        public void onNewTeamScheduleData() {

        }

        @Override
        public void onSISTeamRecordingSessionBegan(SISScheduledTeamSession session) {

        }

        @Override
        public void onSISTeamRecordingSessionEnded(SISScheduledTeamSession session) {

        }

        @Override
        public void onSISLeftTeamRecordingZone(SISScheduledTeamSession session) {

        }

        @Override
        public void onSISReachedTeamRecordingZone(SISScheduledTeamSession session) {

        }

        @Override
        public void onSISCommandUploadSuccess() {

        }

        @Override
        public void onSISCommandUploadFailed() {

        }

        @Override
        public void onSISCommandReportUploadFailed(final String s) {

        }

        @Override
        public void onSISCommandReportUploadSuccess() {

        }

        @Override
        public void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction sisCommandExponentialBackoffAction) {
        }

        @Override
        public void onSISCommandSessionLocationTrackingChanged(SISTeamSession sisTeamSession, boolean b) {

        }

        @Override
        public void onSISCommandLocationTrackingChanged(boolean b) {

        }
    };

    /**
     * Registers the command listener only after a successful initialization; library is set in
     * onCreateView, which runs before onResume adds this listener.
     */
    OnInitializationDoneListener mOnInitializationDoneListner = new OnInitializationDoneListener() {
        @Override
        public void onInitializationDone(SISStatus sisStatus) {
            if (sisStatus == SISStatus.OK) {
                updateSettingsMenu();
                library.registerOnSISCommandSFLListener(commandListener);
            }
        }
    };
    /**
     * Lazily created on first getInstance call and then reused; nothing shown here resets it.
     */
    static SettingsFragment currentInstance;
    public static SettingsFragment getInstance()
    {
        if (currentInstance == null)
            currentInstance = new SettingsFragment();

        return currentInstance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps this instance and its fields alive across configuration changes instead of
        // recreating it.
        setRetainInstance(true);
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        library = SISCommandSFLLibrary.getInstance(activity);

        securityLayout = (LinearLayout) view.findViewById(R.id.security_layout);
        changeAppPinSettings = view.findViewById(R.id.settingsChangeAppPin);

        mSwitchGeneralLocationTracking = (SwitchCompat) view.findViewById(R.id.switch_command_tracking);
        // The initial state is read before the change listener is attached, so this sync does not
        // write back into the library.
        mSwitchGeneralLocationTracking.setChecked(SISCommandSFLLibrary.getInstance(activity).isGeneralLocationTracked());
        mSwitchGeneralLocationTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Failures are only printed; the switch keeps its new position even if the library
                // rejected the change.
                try {
                    SISCommandSFLLibrary.getInstance(activity).setGeneralLocationTracked(isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dataPrivacyStatement = view.findViewById(R.id.settingsPrivacyStatemet);
        provideFeedback = view.findViewById(R.id.settingsProvideFeedback);
        logoutButton = view.findViewById(R.id.logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logout asks for confirmation first, because the positive action erases local
                // data and restarts the process.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.settings_logout));
                builder.setMessage(activity.getString(R.string.settings_fragment_change_licence_key_message));
                builder.setPositiveButton(activity.getString(R.string.settings_dialog_apply_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Order matters: deactivate, unbind the default service and release the
                        // sensor manager before clearing data, so nothing still running writes
                        // into storage that is being erased.
                        UtilsHelpers.setActivated(activity, false);
                        SISApplication application = (SISApplication)activity.getApplication();
                        application.unbindDefaultService();

                        SISManager.GetSISSensorManager().release();
                        System.gc();
                        UtilsHelpers.clearApplicationData(activity);

                        // Both the default preferences and the app's own preference file are
                        // cleared.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().apply();
                        SharedPreferences.Editor editor = Preferences.getSharedPreferencesEditor(getContext());
                        editor.clear().apply();

                        // Builds the launcher intent for this package so the app starts fresh
                        // after the process dies.
                        Intent mStartActivity = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                        // NEW_TASK with CLEAR_TASK discards the current back stack, so no old
                        // screen survives the restart.
                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mStartActivity);
                        // Killing the process drops all in-memory state, including singletons,
                        // after the relaunch has been requested.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.settings_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        changeAppPinSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PIN-change flow is run entirely by the library.
                library.launchChangePinRoutine();
            }
        });

        provideFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject is
                // prefilled and the body is left empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","feedback@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Command App Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Send feedback..."));
            }
        });

        dataPrivacyStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, PrivacyActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume; the callback fires once the framework has finished
        // initializing.
        getSISActivity().addSISFrameworkInitializationListener(mOnInitializationDoneListner);
        try {
            updateUserKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateUserKey() {
    }

    /**
     * Can be called from framework callbacks, so the visibility change is posted to the UI thread;
     * if the fragment is detached, getActivity() is null and the exception is caught and printed,
     * leaving the views unchanged.
     */
    public void updateSettingsMenu() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The PIN section is shown only when the library reports a PIN is
                        // required; if that call fails, the error is logged and the current
                        // visibility stays.
                        if (library.isPinRequired()) {
                            securityLayout.setVisibility(View.VISIBLE);
                        } else {
                            securityLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        SISLog.e(getClass().getSimpleName(), e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
