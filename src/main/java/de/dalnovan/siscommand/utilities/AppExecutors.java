package de.dalnovan.siscommand.utilities;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's shared executors. Disk IO runs on one background thread, one job after the other.
 */
public class AppExecutors {

    private static AppExecutors sInstance;

    private final Executor mDiskIO;

    private AppExecutors(Executor diskIO) {
        mDiskIO = diskIO;
    }

    public static synchronized AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors(Executors.newSingleThreadExecutor());
        }
        return sInstance;
    }

    public Executor diskIO() {
        return mDiskIO;
    }
}
