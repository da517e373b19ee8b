/*
 * Static helpers that build the repository and the two ViewModel factories for callers holding a
 * Context. The repository is assembled from the database singleton's reportDao and the shared
 * executors, while each factory call returns a new factory bound to the given context and
 * activity.
 */
package de.dalnovan.siscommand.utilities;

import android.content.Context;

import de.dalnovan.siscommand.SISActivity;
import de.dalnovan.siscommand.data.Repository;
import de.dalnovan.siscommand.data.database.SISDatabase;
import de.dalnovan.siscommand.ui.command.CommandViewModelFactory;
import de.dalnovan.siscommand.ui.messaging.MessageViewModelFactory;

/**
 * A static class to provide the repository and the ViewModel factories.
 */

public class InjectorUtils {

    public static Repository provideRepository(Context context){
        // Passing the application context instead of the caller's context keeps the database from
        // being handed an activity.
        SISDatabase database = SISDatabase.getInstance(context.getApplicationContext());
        AppExecutors executors = AppExecutors.getInstance();

        return Repository.getInstance(executors, database.reportDao());
    }

    public static MessageViewModelFactory provideMessageViewModelFactory(Context context, SISActivity sisActivity){
        return new MessageViewModelFactory(context, sisActivity);
    }

    public static CommandViewModelFactory provideCommandViewModelFactory(Context context, SISActivity sisActivity){
        return new CommandViewModelFactory(context, sisActivity);
    }
}
