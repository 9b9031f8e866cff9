package com.example.pantrygo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Starts what every screen relies on: the saved session, the store's branding, the live change
 * stream and the daily expiry job. It also keeps track of the activity in front, for the dialogs,
 * toasts and reloads that come from outside any one screen.
 */
public class PantryGoApplication extends Application {

    /** Weak, so a closed screen is never kept alive by this field. */
    private static WeakReference<Activity> current = new WeakReference<>(null);

    /**
     * The most recently created or resumed activity that has not been destroyed yet, or null when
     * there is none. It may be stopped (the app in the background); callers check
     * isFinishing/isDestroyed before using its window.
     */
    @Nullable
    public static Activity currentActivity() {
        return current.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The session comes first: the branding refresh and the change stream both need it.
        PantryGoApiClient.init(this);
        StoreCustomization.init(this);
        registerActivityLifecycleCallbacks(new Tracker());
        ExpiryAlertJobService.schedule(this);
        // A no-op when nobody is signed in; LoginActivity and VerifyCodeActivity start it after
        // a sign-in. Sign-out stops it through PantryGoApiClient.clearSession.
        RealtimeClient.start();
    }

    private static final class Tracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            current = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            current = new WeakReference<>(activity);
            // The content view is set by now, so the store colours and logo reach every view.
            StoreCustomization.apply(activity);
            // Throttled to once every 30 s; a newer customization is applied when it arrives.
            StoreCustomization.refresh(false);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (current.get() == activity) current = new WeakReference<>(null);
        }
    }
}
