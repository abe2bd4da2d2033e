/*
 * Wraps android.util.Log behind two static switches: debugEnabled gates debug, debugError and
 * debugTrace, and logEnabled gates verbose and error. Each enabled call builds a tag from the
 * first stack frame outside Thread and this class, plus the process and thread ids. The message is
 * the bracketed text followed by key:value pairs. Both switches start false, and while they stay
 * false no method here logs anything.
 */
package com.ta.utdid.log;

import android.text.TextUtils;
import android.util.Log;

public class UtdidLog {
    private static boolean debugEnabled = false;
    private static boolean logEnabled = false;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void debug(String message, Object... args) {
        if (debugEnabled) {
            Log.d(buildTag(), formatMessage(message, args));
        }
    }

    public static void error(String message, Throwable throwable, Object... args) {
        if (logEnabled) {
            Log.e(buildTag(), formatMessage(message, args), throwable);
        }
    }

    public static void debugError(String message, Throwable throwable, Object... args) {
        if (debugEnabled) {
            Log.e(buildTag(), formatMessage(message, args), throwable);
        }
    }

    /**
     * Logs at debug level like debug, but is gated by logEnabled rather than debugEnabled.
     */
    public static void verbose(String message, Object... args) {
        if (logEnabled) {
            Log.d(buildTag(), formatMessage(message, args));
        }
    }

    public static void debugTrace() {
        if (debugEnabled) {
            // A single null binds to message and args becomes an empty array, so this logs "[-] "
            // and only the tag shows where it came from.
            Log.d(buildTag(), formatMessage(null));
        }
    }

    private static String formatPair(Object key, Object value) {
        return String.format("%s:%s",
            key == null ? "" : key,
            value == null ? "" : value);
    }

    // args are read as key/value pairs; a trailing unpaired element is appended as-is
    private static String formatMessage(String message, Object... args) {
        // Only a null message with a null array returns empty, because a call with no extra
        // arguments passes an empty array.
        if (message == null && args == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        // A null message shows as "-", e.g. (null, "k", 1) gives "[-] k:1".
        result.append("[" + (message == null ? "-" : message) + "] ");

        if (args != null) {
            int size = args.length;
            int idx = 0;

            while (idx + 1 < args.length) {
                result.append(formatPair(args[idx], args[idx + 1]));
                // A comma follows a pair only when another element comes after it, so ("a", 1,
                // "b", 2, "c") gives "a:1,b:2,c".
                if (idx + 1 < size - 1) {
                    result.append(",");
                }
                idx += 2;
            }

            if (idx == args.length - 1) {
                result.append(args[idx]);
            }
        }

        return result.toString();
    }

    private static StackTraceElement findCallerElement() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement elem : stack) {
                // Skips native frames, Thread frames such as getStackTrace itself, and this
                // class's own frames, so the first remaining frame is the caller of the logging
                // method.
                if (elem.isNativeMethod()
                    || elem.getClassName().equals(Thread.class.getName())
                    || elem.getClassName().equals(UtdidLog.class.getName())) {
                    continue;
                } else {
                    return elem;
                }
            }
        } catch (Throwable e) {

        }
        return null;
    }

    private static String buildTag() {
        StackTraceElement caller = findCallerElement();
        String className = "";
        String methodName = "";

        if (null != caller) {
            className = caller.getClassName();
            if (!TextUtils.isEmpty(className)) {
                int lastIndexDot = className.lastIndexOf('.');
                // Keeps the simple class name. With no dot, lastIndexOf gives -1 and substring(0)
                // keeps the whole name, and a nested class keeps its suffix, e.g. a.b.C$D becomes
                // C$D.
                className = className.substring(lastIndexDot + 1);
            } else {
                className = "";
            }

            methodName = caller.getMethodName();
        }

        String pid = String.valueOf(android.os.Process.myPid());
        String tid = "" + Thread.currentThread().getId();

        StringBuilder tag = new StringBuilder();
        // Gives for example Utdid.Foo.bar.1234.5. With no caller frame both names stay empty,
        // giving Utdid...1234.5.
        tag.append("Utdid.").append(className).append(".").append(methodName).append(".").append(pid).append(".").append(tid);

        return tag.toString();
    }
}
