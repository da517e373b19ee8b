/*
 * Lets a ViewModelProvider build CommandViewModel, which has no no-argument constructor, by
 * passing the activity and context given at construction to a new instance on each create call.
 */
package de.dalnovan.siscommand.ui.command;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import de.dalnovan.siscommand.SISActivity;

public class CommandViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private Context mContext;
    private SISActivity mActivity;

    public CommandViewModelFactory(Context context, SISActivity activity) {
        this.mContext = context;
        this.mActivity = activity;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new CommandViewModel(mActivity, mContext);
    }
}
