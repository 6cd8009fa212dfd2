// Stand-in for the analytics SDK under its shrunk name (the agent, started by BaseApplication):
// it only logs.
package com.c.a;

import android.content.Context;
import android.util.Log;

public final class a_2 {
    // Start options as BaseApplication passes them on.
    public static final class a_3 {
        // No listener for the session events.
        public static final Object a = null;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000L;
        public boolean e = true;
        public boolean f = false;
    }

    public static void a(Object listener, boolean logEnabled, int logLevel, long sessionMillis,
            boolean captureExceptions, boolean pulse, Context context, String key) {
        Log.i("Analytics", "started for " + context.getPackageName() + ", logging " + logEnabled);
    }
}
