package kpn.soft.dev.kpntunnel.b;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kpn.soft.dev.kpntunnel.activities.MainActivity;

public class AppUtils {

    public static final boolean lollipopOrNewer = Build.VERSION.SDK_INT >= 21;
    // Android 5 and later run position-independent executables only
    public static final boolean usePie = lollipopOrNewer;

    public static PendingIntent createLaunchIntent(Context context) {
        // Request code 0 and no flags: every call asks for the same PendingIntent to MainActivity.
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
    }

    /** Hides every letter and digit of a value that the log shows. */
    public static String mask(String value) {
        // Punctuation and length are kept, so "ab.12:x" becomes "**.**:*".
        return value.replaceAll("[A-Za-z0-9]", "*");
    }
}
