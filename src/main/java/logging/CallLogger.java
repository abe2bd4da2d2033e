package logging;

import android.util.Log;

/** Logs a prefixed message as a warning under the given tag. */
public final class CallLogger {
    private CallLogger() {
    }

    public static void log(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
