// Stand-in for the player SDK's logger (which can't be had here): the calls VOVMXAdapter makes, onto
// android.util.Log.
package com.telvinex.OSMPUtils;

import android.util.Log;

public final class voLog {

    private voLog() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
