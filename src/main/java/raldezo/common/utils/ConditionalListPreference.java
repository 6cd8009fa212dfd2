package raldezo.common.utils;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that asks its condition before opening: while a permission is still required
 * a click requests it instead of showing the list.
 */
public class ConditionalListPreference extends ListPreference {

    public Condition condition;

    public ConditionalListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick() {
        if (condition.isPermissionRequired()) {
            condition.requestPermission();
        } else {
            super.onClick();
        }
    }

    public interface Condition {
        boolean isPermissionRequired();

        void requestPermission();
    }
}
