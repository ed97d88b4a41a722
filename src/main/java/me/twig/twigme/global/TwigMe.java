package me.twig.twigme.global;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context that Constants reads in its static
 * initialiser, so it is set before any other class of the app runs.
 */
public class TwigMe extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
