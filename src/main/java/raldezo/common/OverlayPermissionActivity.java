/*
 * Asks the user to let the app draw over other apps. launchIfNeeded starts this activity on
 * Android M and later when Settings.canDrawOverlays is false, and onCreate shows a dialog that
 * cannot be cancelled, whose OK button hands control to OverlayPermissionClickListener. Settings
 * screens opened with REQ_OVERLAY_PERMISSION return to onActivityResult, which re-checks the
 * permission, warns with a toast when it is still missing, and closes with no transition.
 * requestOemPermission covers Xiaomi and Meizu devices from KitKat up to M, checking an app op
 * through reflection and showing OEM-specific instructions.
 */
package raldezo.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;

import com.shared.AppUtils;
import com.utils.Units;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Overlay permission activity class.
 */
@TargetApi(Build.VERSION_CODES.M)
public class OverlayPermissionActivity extends Activity {

    /**
     * Both settings screens opened here use this code, so onActivityResult handles either one the
     * same way.
     */
    private static final int REQ_OVERLAY_PERMISSION = 60827;

    /**
     * OEM kind.
     */
    private static final class OemKind {
        /**
         * requestOemPermission uses 0 for any other maker, and getInstructionMessage falls back to
         * the generic text for it.
         */
        public static final int XIAOMI = 1, MEIZU = 2;
        private static final int[] VALUES = { XIAOMI, MEIZU };
    }

    /**
     * Opens the system screen for granting the overlay permission.
     * @param activity calling activity.
     */
    static void requestOverlayPermission(final OverlayPermissionActivity activity) {
        // The package URI makes the overlay settings screen open on this app's own toggle.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), REQ_OVERLAY_PERMISSION);
    }

    /**
     * Opens the application details screen of this app.
     * @param activity calling activity.
     */
    static void openApplicationDetails(final Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQ_OVERLAY_PERMISSION);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kind 0 selects the generic instruction text.
        showPermissionDialog(this, getAllowMessage(this), getInstructionMessage(0), new OverlayPermissionClickListener(this));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes skip the check but still finish the activity.
        if (requestCode == REQ_OVERLAY_PERMISSION) {
            if (!Settings.canDrawOverlays(this))
                AppUtils.showToast(String.format(Locale.US, "Permission denied!\n%s won't work!", getString(R.string.app_name)), this);
        }
        // The activity only hosts the dialog and the settings round trip, so it closes after any
        // result; overridePendingTransition(0, 0) keeps that close free of animation.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Launches the activity if needed.
     * @param context context.
     */
    public static void launchIfNeeded(final Context context) {
        // canDrawOverlays exists from M on, so older versions skip the check and never launch the
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.canDrawOverlays(context)) {
            final Intent intent = new Intent(context, OverlayPermissionActivity.class);
            // NEW_TASK is needed because callers such as LockerService.onCreate pass a service
            // context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Requests OEM permission.
     * @param activity target activity.
     */
    public static void requestOemPermission(final Activity activity) {
        // Limited to KitKat through the last pre-M release; M and later go through the standard
        // overlay permission path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int oem = 0;
            if (Build.MANUFACTURER != null) {
                final String manufacturer = Build.MANUFACTURER.toLowerCase();
                if (manufacturer.contains("xiaomi"))
                    oem = OemKind.XIAOMI;
                else if (manufacturer.contains("meizu"))
                    oem = OemKind.MEIZU;
            }
            // When hasOpPermission returns true, including after a reflection failure, no dialog
            // is shown.
            if ((oem == OemKind.XIAOMI || oem == OemKind.MEIZU) && !hasOpPermission(activity))
                showPermissionDialog(activity, getAllowMessage(activity), getInstructionMessage(oem), new ActivityClickListener(activity));
        }
    }

    /**
     * Gets the allow message.
     * @return the text.
     */
    private static CharSequence getAllowMessage(final Context context) {
        // The app name is bolded through HTML inside the dialog title.
        return Html.fromHtml(String.format(Locale.US, "Allow <b>%s</b> to draw over other apps?", context.getString(R.string.app_name)));
    }

    /**
     * Gets the instruction message for the specified OEM kind.
     * @param kind OEM kind.
     * @return the text.
     */
    private static CharSequence getInstructionMessage(final int kind) {
        return OemKind.XIAOMI == kind ? Html.fromHtml("In the next screen, tap <b>Permission manager</b>, and then" +
                                                      " toggle on <b>Display pop-up window</b>.")
             : OemKind.MEIZU  == kind ? Html.fromHtml("In the next screen, tap <b>Permissions</b>, and then" +
                                                      " toggle on <b>Pop-up</b>.")
             : Html.fromHtml("In the next screen, please toggle on the item <b>Permit drawing over other apps</b>.");
    }

    /**
     * Shows the permission dialog for the specified context and target action.
     * @param context context.
     * @param title dialog title.
     * @param message dialog message.
     * @param clickListener dialog button click listener.
     */
    private static void showPermissionDialog(final Context context, final CharSequence title,
                                             final CharSequence message, final DialogInterface.OnClickListener clickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The icon size is 32 dip converted by Units.toPixels and truncated to int.
        builder.setIcon(AppUtils.getAppIcon(context, (int) Units.toPixels(32F, TypedValue.COMPLEX_UNIT_DIP, context)));
        builder.setTitle(title);
        builder.setMessage(message);
        // With cancelling off, the back key cannot dismiss the dialog; only OK closes it and runs
        // the given listener.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.show();
    }

    /**
     * Gets if has operation permission.
     * @param context context.
     * @return true if has permission; otherwise, false.
     */
    public static boolean hasOpPermission(final Context context) {
        try {
            final AppOpsManager appOpsService = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow is looked up reflectively and called with op code 24, the caller's
            // uid and this package.
            final Method method = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow",
                int.class, int.class, String.class);
            method.setAccessible(true);
            // Any mode other than MODE_ALLOWED yields false.
            return ((Integer)method.invoke(appOpsService, 24, Binder.getCallingUid(),
                                           context.getPackageName())).intValue() == AppOpsManager.MODE_ALLOWED;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as the method being absent, is treated as permission granted.
        return true;
    }
}
