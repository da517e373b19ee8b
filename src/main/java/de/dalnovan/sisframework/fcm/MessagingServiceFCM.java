/*
 * Receives Firebase Cloud Messaging data messages and acts only on those whose type entry is "1"
 * or "2". For those it triggers an immediate connection-manager update and a user-input request.
 * unwrapMessage filters the message, handleResponse checks whether the framework is initialized,
 * and processResponse does the work. When SISManager has no connection manager yet, the
 * Application must implement SISApplicationInterface: processing is deferred through a one-shot
 * initialization listener, and then framework initialization is started. unwrapMessage is static,
 * so it can also be invoked outside the service with any Application.
 */
package de.dalnovan.sisframework.fcm;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISApplicationInterface;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;

import java.util.Map;

public class MessagingServiceFCM extends FirebaseMessagingService {

    public static String TAG = "MessagingServiceFCM";

    private static final String DATA_TYPE   = "type";
    private static final String PUSH_SCHEDULE   = "1"; // Used to start a crowd sensing session on the device.
    private static final String PUSH_MESSAGES   = "2"; // Used for a normal message.


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        SISLog.d(TAG, " FCM on MessageReceived");
        // The Application, not the service, is passed on, because handleResponse may cast it to
        // SISApplicationInterface.
        unwrapMessage(message, this.getApplication());
    }


    public static void unwrapMessage(RemoteMessage message, Application context) {
        if(isSupported(message)){
            Map<String, String> data = message.getData();
            if(!data.isEmpty()){
                String dataType = data.get(DATA_TYPE);
                // Only the two known type codes reach handleResponse, which receives the type code
                // itself rather than the message payload.
                if(PUSH_SCHEDULE.equals(dataType) || PUSH_MESSAGES.equals(dataType)){
                    handleResponse(dataType, context);
                }
            }
        }
    }

    private static void handleResponse(final String message, final Application context) {
        SISLog.d(TAG, "Alex HANDLE PUSH: message[%s]", message);
        // A null connection manager is taken to mean that the framework is not initialized yet.
        SISConnectionManagerImpl service = (SISConnectionManagerImpl) SISManager.GetSISConnectionManager();
        if(service == null){
            // Framework not initialized yet: process the message once initialization is done
            SISApplicationInterface sisai = (SISApplicationInterface)context;
            // The listener unregisters itself after its first call, so a later initialization does
            // not process this message again. It runs whatever SISStatus is reported.
            sisai.registerSISFrameworkInitializationListener(new OnInitializationDoneListener() {
                @Override
                public void onInitializationDone(SISStatus status) {
                    SISLog.d(TAG, "Service Dead, initializing ", message);
                    processResponse(message, context);
                    ((SISApplicationInterface)context).unRegisterInitializationListener(this);
                }
            });
            // The listener is registered before initialization starts, so a completion reported
            // during this call still reaches it.
            sisai.initializeFramework();
        }else{
            SISLog.d(TAG, " Framework not Null, Processing Message");
            processResponse(message, context);
        }
    }

    private static void processResponse(String message, Application context) {
        SISLog.d(TAG, "FCM processing message ");
        if(message != null){
            // Both types request an immediate update and then user input. They differ only in the
            // number passed to requestUserInput: 5 for "1" and 4 for "2".
            if(PUSH_SCHEDULE.equals(message)) {
                SISLog.d(TAG, "FCM: Crowd Sensing session");
                SISConnectionManagerImpl service = (SISConnectionManagerImpl) de.dalnovan.sisframework.SISManager.GetSISConnectionManager();
                service.requestUpdateImmediately();
                SISUserInputWapperImpl wapper = (SISUserInputWapperImpl) de.dalnovan.sisframework.SISManager.GetSISUserInputWrapper();
                wapper.requestUserInput(context, 5, null, null);
            }else if(PUSH_MESSAGES.equals(message)){
                SISLog.d(TAG, "FCM: Normal message ");
                SISConnectionManagerImpl service = (SISConnectionManagerImpl) de.dalnovan.sisframework.SISManager.GetSISConnectionManager();
                service.requestUpdateImmediately();
                SISUserInputWapperImpl wapper = (SISUserInputWapperImpl)de.dalnovan.sisframework.SISManager.GetSISUserInputWrapper();
                wapper.requestUserInput(context, 4, null, null);
            }

        }
    }


    /**
     * Returns true only when the data map holds a non-null type of "1" or "2". An empty map, a
     * missing key or any other value gives false. An exception while reading the map is logged and
     * also gives false.
     */
    public static boolean isSupported(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if(!data.isEmpty()){
            try{
                if(data.containsKey(DATA_TYPE)){
                    String type = data.get(DATA_TYPE);
                    return type != null && (PUSH_SCHEDULE.equals(type) || PUSH_MESSAGES.equals(type));
                }
            }catch(Exception ex){
                SISLog.e(TAG, ex);
            }
        }
        return false;
    }
}
