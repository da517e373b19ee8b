/*
 * Supplies ViewModelProvider with a MessageViewModel built from the stored context and activity,
 * because that view model has no no-argument constructor; the requested class is not checked, so
 * the factory only fits MessageViewModel requests.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import de.dalnovan.siscommand.SISActivity;

public class MessageViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private Context mContext;
    private SISActivity mActivity;

    public MessageViewModelFactory(Context context, SISActivity activity) {
        mContext = context;
        mActivity = activity;
    }

    @Override
    public @NonNull <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        //noinspection unchecked
        return (T) new MessageViewModel(mContext, mActivity);
    }
}
