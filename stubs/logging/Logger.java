package logging;

import android.util.Log;

/** Stand-in for the camera library's logger: a tag's debug lines are written only when that tag logs at DEBUG. */
public final class Logger {
    private Logger() {
    }

    public static boolean isDebugEnabled(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public static void debug(String tag, String message) {
        if (isDebugEnabled(tag)) {
            Log.d(tag, message);
        }
    }
}
