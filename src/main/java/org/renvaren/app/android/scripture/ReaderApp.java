package org.renvaren.app.android.scripture;

import android.app.Application;

/**
 * The application: owns the library manager and knows whether the internet can be reached.
 */
public class ReaderApp extends Application {
    private LibraryManager libraryManager;
    private final ReaderJsInterfaceBuilder jsInterfaceBuilder = new ReaderJsInterfaceBuilder();
    private volatile boolean internetAvailable = false;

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
    }
}
