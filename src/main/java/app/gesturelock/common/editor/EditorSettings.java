/*
 * Static accessors for the editor's appearance settings, all kept in the "ui" preference group
 * through Prefs with the default given in each call. Sizes are floats read through
 * getSizePref, which falls back to integer resources, and the layout arrangement is stored as a
 * semicolon-separated string of five numbers.
 */
package app.gesturelock.common.editor;

import ana.gesturelock.common.Res;
import ana.gesturelock.common.SettingsActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import com.utils.prefs.Prefs;

public final class EditorSettings {
    // time
    public static boolean isShowTime(Context context) {
        return Prefs.getBoolean(context, "ui", "show_time", true);
    }

    public static boolean isTimeFormat24(Context context) {
        return Prefs.getBoolean(context, "ui", "time_format", false);
    }

    public static String getTimeFont(Context context) {
        return Prefs.getString(context, "ui", "time_font", null);
    }

    public static float getTimeSize(Context context) {
        return getSizePref(context, "time_size", Res.Sizes.default_time_size);
    }

    /**
     * -1 marks a missing value; any negative stored size is also replaced by the resource default,
     * while zero is kept.
     */
    private static float getSizePref(Context context, String key, int defaultResId) {
        final SharedPreferences preferences = Prefs.getPreferences(context, "ui");
        float result = preferences.getFloat(key, -1);
        return result < 0 ? context.getResources().getInteger(defaultResId) : result;
    }

    /**
     * Lowers a size by one unless the result would be zero or less: 5 becomes 4, while 1 and 0.5
     * stay unchanged.
     */
    public static float shrinkSize(float f) {
        return f - 1 > 0 ? f - 1 : f;
    }

    // date
    public static boolean isShowDate(Context context) {
        return Prefs.getBoolean(context, "ui", "show_date", true);
    }

    public static String getDateFormat(Context context) {
        // Codes "0", "1" and "2" are the ones DateTicker tells apart.
        return Prefs.getString(context, "ui", "date_format2", "0");
    }

    public static String getDateFont(Context context) {
        return Prefs.getString(context, "ui", "date_font", null);
    }

    public static float getDateSize(Context context) {
        return getSizePref(context, "date_size", Res.Sizes.default_date_size);
    }

    public static String getTimePosition(Context context) {
        return Prefs.getString(context, "ui", "t_rel_pos", "u");
    }

    public static String getAlignment(Context context) {
        return Prefs.getString(context, "ui", "dt_align", "c");
    }

    // message
    public static boolean isShowMessage(Context context) {
        return Prefs.getBoolean(context, "ui", "show_message", true);
    }

    /**
     * A null or empty custom message is replaced by a default string chosen by
     * SettingsActivity.isGestureEnabled.
     */
    public static String getSliderMessage(Context context) {
        String message = getSliderMessageRaw(context);
        if (null == message || message.isEmpty()) {
            message = context.getString(SettingsActivity.isGestureEnabled(context)
                    ? Res.Strings.default_slider_message_gesture : Res.Strings.default_slider_message_slide);
        }
        return message;
    }

    public static String getSliderMessageRaw(Context context) {
        return Prefs.getString(context, "ui", "slider_message", null);
    }

    public static String getMessageFont(Context context) {
        return Prefs.getString(context, "ui", "msg_font", null);
    }

    public static float getSliderSize(Context context) {
        return getSizePref(context, "slider_size", Res.Sizes.default_slider_size);
    }

    // battery
    public static boolean isShowBattery(Context context) {
        return Prefs.getBoolean(context, "ui", "show_battery", true);
    }

    public static float getBatterySize(Context context) {
        return getSizePref(context, "battery_size", Res.Sizes.default_battery_size);
    }

    // layout
    static void centerVertically(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        view.setLayoutParams(lp);
    }

    /**
     * Returns null when nothing is stored. Example: "3;0;1;2;4" yields {3, 0, 1, 2, 4}, and any
     * item that is not an integer throws NumberFormatException.
     */
    public static int[] getArrangement(Context context) {
        int[] arrangement = null;
        String array = Prefs.getString(context, "ui", "a_n_l", null);
        if (null != array) {
            String[] items = array.split(";");
            arrangement = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                arrangement[i] = Integer.parseInt(items[i]);
            }
        }
        return arrangement;
    }

    /**
     * Needs at least five values and stores only the first five; fewer throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void setArrangement(Context context, int... arrangement) {
        Prefs.putString(context, "ui", "a_n_l",
                String.format("%d;%d;%d;%d;%d", arrangement[0], arrangement[1], arrangement[2], arrangement[3], arrangement[4]));
    }
}
