/*
 * Writes messages to the Android log. One overload logs at info level under a fixed tag; the other
 * two log at warn or error level under the caller's tag and append the stack trace one frame per
 * line.
 */
package pt.torvelio.emissorfiscal;

import android.content.Context;
import android.util.Log;

public class Logger {
    private static final String TAG = "HardwareService";

    public static void log(Context context, String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(Context context, String tag, String message, StackTraceElement[] stackTrace) {
        Log.w(tag, message + trace(stackTrace));
    }

    public static void logError(Context context, String tag, String message, StackTraceElement[] stackTrace) {
        Log.e(tag, message + trace(stackTrace));
    }

    /**
     * Each frame becomes a new line indented with "at", as in a printed Java trace; a null trace
     * adds nothing to the message.
     */
    private static String trace(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();

        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                sb.append("\n    at ").append(element);
            }
        }

        return sb.toString();
    }
}
