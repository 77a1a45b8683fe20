/*
 * Initializes process-wide services once when the process starts and keeps the state other code
 * reads statically: the application instance, the cached logged-in user and the live activities.
 * In onCreate the stored server addresses are read and passed to ManagerFactory.setEnvironment
 * before ManagerFactory.init is called. getCurrentUser fills its cache from AppDataManager on
 * demand. logout marks the saved user as logged out and clears the cache, so later reads return
 * null instead of reloading that user. exitApp finishes every tracked activity before stopping the
 * core service and killing the process.
 */
package net.alnetro.lexy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.helper.app.CrashHandler;
import net.alnetro.linkus.helper.download.DownloadManager;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

/**
 * The application: sets up crash logging, the image loader, the BLE and download managers and the
 * SDK (with the server settings stored under DeviceKeys), and holds the current user and login
 * state.
 */
public class LinkusApplication extends Application {

    /**
     * Static so services and screens reach it without a Context; it is set once, at the start of
     * onCreate.
     */
    private static LinkusApplication instance;
    /**
     * Cache filled on demand by getCurrentUser; both accessors are synchronized on the class, so
     * reads and writes share one lock.
     */
    private static User currentUser;

    /**
     * Debug mode, switched on and off from the about page; lasts until the process ends.
     */
    public static boolean debuggable = false;

    /**
     * One per application object, returned by getViewHelper; the uid it holds lasts as long as the
     * process.
     */
    private ViewHelper viewHelper = new ViewHelper();
    /**
     * Activities created and not yet destroyed, in creation order; the lifecycle callbacks below
     * keep it up to date on the main thread, and exitApp reads it.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Keeps the uid of the user the screens show; login success reports the uid that logged in.
     */
    public static class ViewHelper {
        private String currentUid;

        public void setCurrentUid(String uid) {
            currentUid = uid;
        }

        public void onLoginSuccess(String uid) {
            currentUid = uid;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any helper is initialized, so getInstance is already non-null while they
        // start.
        setInstance(this);
        CrashHandler.getInstance().init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        BleManager.getInstance().init(this);
        DownloadManager.init(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved setting wins over the built-in default; with no value stored under
        // XMPP_SERVER_KEY, DeviceKeys.XMPP_SERVER_HOST is used, and likewise
        // HttpManagerImpl.BASE_URL for the HTTP server.
        String xmppHost = preferences.getString(DeviceKeys.XMPP_SERVER_KEY, DeviceKeys.XMPP_SERVER_HOST);
        String httpServer = preferences.getString(DeviceKeys.HTTP_SERVER_KEY, HttpManagerImpl.BASE_URL);
        // The environment is set before init; debuggable is passed by value, so toggling it later
        // does not change what init was given.
        ManagerFactory.setEnvironment(xmppHost, httpServer);
        ManagerFactory.init(this, debuggable);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // This tracking is what lets exitApp reach every open screen.
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Null until the application object is created.
     */
    public static LinkusApplication getInstance() {
        return instance;
    }

    public static void setInstance(LinkusApplication application) {
        instance = application;
    }

    /**
     * The logged-in user; after a process restart the saved one, unless it logged out. Null when
     * nobody is logged in.
     */
    public static synchronized User getCurrentUser() {
        // Storage is read only on a cache miss; a saved user flagged exitLogin is never cached, so
        // until setCurrentUser is called every call re-reads storage and returns null.
        if (currentUser == null) {
            User user = AppDataManager.getInstance().getLoggedUser();
            if (user != null && !user.exitLogin) {
                currentUser = user;
            }
        }
        return currentUser;
    }

    public static synchronized void setCurrentUser(User user) {
        currentUser = user;
    }

    public static boolean isLogined() {
        User user = getCurrentUser();
        // exitLogin is checked again because setCurrentUser can cache a user that still carries
        // the flag.
        return user != null && user.isLogined() && !user.exitLogin;
    }

    public ViewHelper getViewHelper() {
        return viewHelper;
    }

    /**
     * Ends the session: the saved user is marked logged out (with the reason, when there is one),
     * the connection, the user's database and the BLE links are closed.
     */
    public void logout(LinkusException e) {
        User user = getCurrentUser();
        if (user != null) {
            // The user is saved with the flag rather than deleted, so after a restart
            // getCurrentUser skips it while its other fields stay stored.
            user.exitLogin = true;
            if (e != null) {
                user.logoutErrorCode = e.getCode();
                user.logoutErrorMsg = e.getMessage();
            }
            AppDataManager.getInstance().saveLoggedUser(user);
        }
        setCurrentUser(null);
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        DatabaseManager.getInstance().close();
        BleManager.getInstance().disconnectAll();
    }

    /**
     * Closes every screen, stops the core service and ends the process, so the next start reads
     * the settings again.
     */
    public void exitApp() {
        // Loops over a copy, so removals made by onActivityDestroyed cannot disturb the iteration.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        stopService(new Intent(this, CoreService.class));
        // Ending the process also resets static state such as currentUser and debuggable.
        Process.killProcess(Process.myPid());
    }
}
