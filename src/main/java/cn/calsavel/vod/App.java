/*
 * The application: keeps the one instance and its context for the code that has no Context of its
 * own (getInstance, getAppContext); it starts LitePal (the local watch history) as LitePal asks.
 */
package cn.calsavel.vod;

import android.app.Application;
import android.content.Context;

import org.litepal.LitePal;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
    }
}
