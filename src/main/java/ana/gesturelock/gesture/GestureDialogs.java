package ana.gesturelock.gesture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class GestureDialogs {

    /**
     * Warns that the gesture being drawn is not saved yet. OK leaves the activity without saving;
     * cancel closes the warning and keeps the activity open.
     */
    public static void showExitWarning(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Gesture not saved");
        builder.setMessage("The gesture you are drawing has not been saved. Leave anyway?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
