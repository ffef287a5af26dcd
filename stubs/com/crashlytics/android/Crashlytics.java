// Stand-in for the Crashlytics crash-report service, which is not served here: it writes each
// reported exception to android.util.Log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
