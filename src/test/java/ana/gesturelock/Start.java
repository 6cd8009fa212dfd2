/*
 * Runs one Robolectric class through JUnitCore from a plain main method. This boots the app in the
 * simulated runtime and dumps its first screen to standard output: a tree of preference titles,
 * then any alert dialog still showing.
 */
package ana.gesturelock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric: GestureApp from the manifest, then the launcher activity, and
 * prints what its screen shows. Run it with the README's start command; it is not a test.
 */
public final class Start {
    public static void main(String[] args) {
        // JUnitCore runs Launch under RobolectricTestRunner, which sets up the Android environment
        // the activity needs; a plain main could not build it.
        Result result = new JUnitCore().run(Launch.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when launch passed, so a script can tell a failed start from a
        // good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Launch {
        @Test
        public void launch() {
            SettingsActivityFree activity = Robolectric.buildActivity(SettingsActivityFree.class).setup().get();
            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("Screen: " + activity.getTitle());
            print(activity.getPreferenceScreen(), "");
            // Only dialogs still showing are printed, and only AlertDialogs, since the alert
            // shadow is what gives the title and message.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog) {
                    ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                    System.out.println("Dialog: " + shown.getTitle() + " - " + shown.getMessage());
                }
            }
        }

        /**
         * Depth first: the children of each nested group are printed right after it, indented by
         * two more spaces per level.
         */
        private static void print(PreferenceGroup group, String indent) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                System.out.println(indent + "- " + preference.getTitle());
                if (preference instanceof PreferenceGroup) {
                    print((PreferenceGroup) preference, indent + "  ");
                }
            }
        }
    }
}
