// Stand-in for the remote API logger (origin unknown): writes the message to the local log
// only; nothing is sent.
package logger.remote;

import android.util.Log;

public final class RemoteLogger {

    private RemoteLogger() {}

    public static void log(String message) {
        Log.d("RemoteLogger", message);
    }
}
