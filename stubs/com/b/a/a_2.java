// Stand-in for the crash-report SDK's kit under its shrunk name: it only logs.
package com.b.a;

import android.util.Log;

public class a_2 {
    public static void a(Throwable throwable) {
        Log.e("CrashReport", "caught", throwable);
    }
}
