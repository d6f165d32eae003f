package org.renvaren.app.android.scripture;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application: owns the library manager and knows whether the internet can be reached.
 */
public class ReaderApp extends Application {
    private LibraryManager libraryManager;
    private final ReaderJsInterfaceBuilder jsInterfaceBuilder = new ReaderJsInterfaceBuilder();
    /**
     * volatile so a value set on one thread is seen by the background tasks reading it.
     */
    private volatile boolean internetAvailable = false;
    /**
     * Opened by the first setInternetAvailable; later calls only change the flag.
     */
    private final CountDownLatch internetChecked = new CountDownLatch(1);

    public LibraryManager getLibraryManager() {
        if (libraryManager == null) {
            libraryManager = new LibraryManager(this);
        }
        return libraryManager;
    }

    public Object getJsInterfaceBuilder() {
        return jsInterfaceBuilder;
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
        internetChecked.countDown();
    }

    /**
     * Off the main thread: the internet check's answer, once it has come (the check times out
     * after three seconds).
     */
    public boolean awaitInternetAvailable() {
        try {
            // Waits five seconds at most; on timeout or interrupt the current value is returned,
            // false if none was set yet.
            internetChecked.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return internetAvailable;
    }
}
