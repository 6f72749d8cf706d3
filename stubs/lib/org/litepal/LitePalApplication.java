/*
 * Stand-in for LitePal's LitePalApplication (the library is not served): the application class that
 * hands the app's Context to the database layer.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        // This stub returns null before onCreate has run, while LitePal throws when no context is
        // set.
        return sContext;
    }
}
