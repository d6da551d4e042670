/*
 * Application subclass that prepares process-wide state at startup: the static context,
 * preferences, the FCM token, Firebase and Crashlytics, the local database, the theme and mobile
 * ads. It also registers an activity lifecycle tracker, which isForeground and isBackground read.
 */
package kr.pelvara.common.common;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import javax.net.ssl.HttpsURLConnection;

import kr.pelvara.common.R;
import kr.pelvara.common.entity.dao.DaoInitializer;
import kr.pelvara.common.util.MediaFileCache;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.util.ThemeManager;

import okhttp3.internal.tls.OkHostnameVerifier;

public class RanchatApplication extends Application {

    private AppForegroundTracker lifecycleTracker = new AppForegroundTracker();

    private void saveFcmToken(String token) {
        Prefs.putString("fcm.token", token);
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public boolean isForeground() {
        return lifecycleTracker.isForeground();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because UserSession.getUniqueKey, called below for the Crashlytics user
        // id, reads the context.
        AppContextHolder.setContext(this);
        Prefs.init();
        // The stored token is dropped and saved again once FCM hands out the current one
        Prefs.remove("fcm.token");
        // The token arrives asynchronously. If fetching it fails, no listener runs and fcm.token
        // stays absent.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> saveFcmToken(token));
        FirebaseApp.initializeApp(this);
        MediaFileCache.clearTempFiles();
        registerActivityLifecycleCallbacks(lifecycleTracker);
        FirebaseCrashlytics.getInstance()
                .setCrashlyticsCollectionEnabled(true);
        // The user id is the unique key, a hyphen, then a string resource; for example, key abc
        // with suffix x gives abc-x.
        FirebaseCrashlytics.getInstance().setUserId(UserSession.getUniqueKey() + "-" + getString(R.string.crashlytics_id_suffix));

        DaoInitializer.INSTANCE.initialize(this);
        ThemeManager.applyDefaultTheme();

        MobileAds.initialize(this, initializationStatus -> {
        });

        // Sets OkHttp's hostname verifier as the default for each HttpsURLConnection created after
        // this call.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }
}
