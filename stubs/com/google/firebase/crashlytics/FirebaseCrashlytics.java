// Stand-in for Firebase Crashlytics (FirebaseCrashlytics): takes the collection switch and the user
// id; nothing is kept or sent anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * This and setUserId ignore their arguments; Crashlytics applies them to the reports it
     * collects.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String identifier) {
    }
}
