// Stand-in for the crash-report SDK's starter under its shrunk name: it only logs.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public final class d {
    public static void a(Context context, com.b.a.a_2 kit) {
        Log.i("CrashReport", "started for " + context.getPackageName());
    }
}
