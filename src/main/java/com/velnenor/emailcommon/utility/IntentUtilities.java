package com.velnenor.emailcommon.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentUtilities {

    /**
     * Returns an intent that starts the activity in a new task, cleared of the activities above it,
     * so it can also be started from outside an activity.
     */
    public static Intent createActivityIntent(Context context,
            Class<? extends Activity> activityClass) {
        Intent i = new Intent(context, activityClass);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
}
