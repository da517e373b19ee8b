package de.dalnovan.siscommand;

import androidx.appcompat.app.AppCompatActivity;

import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISApplicationInterface;

/**
 * Base activity of the screens that use the SIS framework.
 */
public abstract class SISActivity extends AppCompatActivity {

    /**
     * Registers the listener with the application. It is called once the framework is initialized,
     * or at once when that has already happened. The application holds it weakly, so the caller
     * keeps a reference to it.
     */
    public void addSISFrameworkInitializationListener(OnInitializationDoneListener listener) {
        ((SISApplicationInterface) getApplication()).registerSISFrameworkInitializationListener(listener);
    }
}
