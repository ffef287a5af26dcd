// Stand-in for the Answers analytics service, which is not served here: it writes each event to
// android.util.Log instead of sending it.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "contentView " + event);
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share " + event);
    }
}
