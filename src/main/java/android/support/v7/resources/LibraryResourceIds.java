/*
 * Holds constant resource ids and a styleable index table for the RecyclerView support classes,
 * grouped into nested static holder classes.
 */
package android.support.v7.resources;

/** Resource ids of the RecyclerView support classes. */
public final class LibraryResourceIds {

    public static final class RecyclerViewStyleable {

        /**
         * Attribute array for a styleable lookup; each RecyclerView_* constant below is an index
         * into it, so reordering entries breaks those indexes.
         */
        public static final int[] RecyclerView = {
            android.R.attr.orientation,
            2130771980,
            2130771981,
            2130771982,
            2130771983
        };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        /**
         * Index 2 does not follow field order: RecyclerView[RecyclerView_spanCount] is the third
         * array entry.
         */
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
    }

    public static final class ItemTouchHelperDimens {
        /**
         * These are resource ids, not pixel values.
         */
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230724;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131230725;
        public static final int item_touch_helper_swipe_escape_velocity = 2131230726;
    }

    public static final class ItemTouchHelperIntegers {
        public static final int item_touch_helper_previous_elevation = 2131558401;
    }
}
