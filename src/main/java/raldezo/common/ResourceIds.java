/*
 * Fixed integer resource IDs, grouped by resource type, that the common code uses in place of
 * generated R fields. Being compile-time constants, they must equal the IDs in the built app's
 * resources, or lookups fail or fetch a different resource.
 */
package raldezo.common;

public final class ResourceIds {
	public final static class BoolIds {
		public final static int support_lwp = 2131427328;
	}

	public final static class DimenIds {
		public final static int bg_thumbnail_size = 2131230723;
		public final static int item_touch_helper_max_drag_scroll_per_frame = 2131230724;
		public final static int item_touch_helper_swipe_escape_max_velocity = 2131230725;
		public final static int item_touch_helper_swipe_escape_velocity = 2131230726;
	}
	
	public final static class DrawableIds {
		public final static int pick_image = 2130837561;
		public final static int ic_launcher = 2130837555;
		public final static int rate = 2130837563;
		public final static int share = 2130837569;
		public final static int feedback = 2130837553;
	}
	
	public final static class ViewIds {
		public final static int item_touch_helper_previous_elevation = 2131558401;

		public final static int background = 2131558415;
		public final static int bgs = 2131558416;
		public final static int set_background = 2131558417;
		public final static int rate = 2131558418;
		public final static int share = 2131558419;
		public final static int feedback = 2131558420;
	}
	
	public final static class LayoutIds {
		public final static int background = 2130903040;
		public final static int connect = 2130903041;
		/**
		 * Layout inflated as the root of both overlay windows in OverlayWindows.
		 */
		public final static int locker = 2130903053;
	}
	
	public final static class RawIds {
		/**
		 * HTML text that StableModeActivity loads as its dialog message.
		 */
		public final static int stable = 2131099649;
	}

	public final static class StringIds {
		public final static int mpref_authority = 2131165244;
		/**
		 * Used in the title of the stable-mode notification.
		 */
		public final static int app_name = 2131165205;
		public final static int pn = 2131165246;
		/**
		 * Class name of the locker that OverlayWindows creates; an empty value selects
		 * <package>.Locker.
		 */
		public final static int locker = 2131165243;
		public final static int com_crashlytics_android_build_id = 2131165233;
		public final static int overlay_service = 2131165245;
		public final static int share_message = 2131165248;
		public final static int feedback_email = 2131165240;
		public final static int default_lock_delay = 2131165237;
		public final static int unlock_sound_key = 2131165251;
		public final static int default_screen_off_timeout = 2131165238;
		/**
		 * Read by BaseApplication.onCreate as the key for its first setup call.
		 */
		public final static int flurry = 2131165241;
		public final static int lock_sound_key = 2131165242;
	}
}
