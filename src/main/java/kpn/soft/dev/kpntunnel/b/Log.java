package kpn.soft.dev.kpntunnel.b;

public class Log {

    public static void write(String tag, String message) {
        // Exception messages passed in may be null, and String.valueOf logs them as "null".
        android.util.Log.i(tag, String.valueOf(message));
    }
}
