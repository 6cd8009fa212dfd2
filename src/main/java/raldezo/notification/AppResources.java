/*
 * Holds fixed Android resource ids grouped by kind (drawables, views, layouts and dimensions) so
 * that other classes can refer to them as constants. NotificationPanel uses the notifications
 * layout and the recycler view id to build its panel.
 */
package raldezo.notification;

public final class AppResources {
	/**
	 * Each value must equal the id the build assigns to that resource, or lookups such as
	 * findViewById and View.inflate will reach the wrong resource or none.
	 */
	public static final class DrawableIds {
		public static final int notif_clear = 2130837557;
		public static final int notif_down = 2130837558;
		public static final int ic_launcher = 2130837555;
		public static final int notif_up = 2130837559;
	}
	
	public static final class ViewIds {
		public static final int notif_minmax = 2131558469;
		public static final int notif_clear = 2131558468;
		public static final int item_touch_helper_previous_elevation = 2131558401;
		public static final int recycler = 2131558471;
	}
	
	public static final class LayoutIds {
		public static final int notif_footer = 2130903054;
		public static final int notifications = 2130903056;
	}
	
	public static final class DimenIds {
		public static final int item_touch_helper_swipe_escape_velocity = 2131230726;
		public static final int notif_footer_size = 2131230727;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230724;
		public static final int item_touch_helper_swipe_escape_max_velocity = 2131230725;
	}
}
