/*
 * The application: keeps the one instance and its context for the code that has no Context of its
 * own (getInstance, getAppContext); it starts LitePal (the local watch history) as LitePal asks.
 * At start it also asks the backend for the platform config and the version check: the config
 * becomes startBean and, through applyStartConfig, the values of the config store
 * (helper.AppConfigStore) that the screens read; the version check is stored there too for the
 * update prompt. hotSearchWords is the shared list of search hints.
 */
package cn.calsavel.vod;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import app.ads.ApiService;
import app.auth.Retrofit2Utils;
import cn.calsavel.vod.bean.PlatformConfigBean;
import helper.AppConfigStore;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.litepal.LitePal;

public class App extends Application {
    private static App instance;
    public static PlatformConfigBean startBean;
    public static List<String> hotSearchWords;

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
        loadStartConfig();
    }

    /** Puts the start config's values into the config store (again on every main-screen resume). */
    public static void applyStartConfig(PlatformConfigBean bean) {
        if (bean == null) return;
        startBean = bean;
        Map<String, String> configs = bean.getConfigs();
        if (configs == null) return;
        for (Map.Entry<String, String> e : configs.entrySet()) {
            AppConfigStore.putConfigValue(e.getKey(), e.getValue());
        }
    }

    private void loadStartConfig() {
        ApiService api = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
        api.getPlatformConfig("app", "startup")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> applyStartConfig(r.getData()), e -> Log.w("App", "platform config: " + e));
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "0";
        }
        api.checkAppVersion(version, "android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> AppConfigStore.setAppUpdate(r.getData()), e -> Log.w("App", "version check: " + e));
    }
}
