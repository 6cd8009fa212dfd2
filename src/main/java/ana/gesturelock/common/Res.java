/*
 * Groups fixed int identifiers by resource kind in nested classes. The shown code passes them to
 * Android calls that expect resource ids, such as setContentView, findViewById and
 * setImageResource. Each value must therefore name an existing resource of the matching kind, or
 * those calls fail at run time. Every field is a static final int constant, so Java copies its
 * value into each class that uses it. Changing a number here only takes effect after those classes
 * are recompiled.
 */
package ana.gesturelock.common;

public final class Res {
  
  /**
   * Drawable ids, each suited to calls such as ImageView.setImageResource.
   */
  public static final class Drawables {

    /**
     * The image PasswordActivity puts on the gesture button it adds after a rejected change entry;
     * it is applied only when the keypad icon setting is on.
     */
    public static final int gesture = 2130837554;
    public static final int password = 2130837560;
    
    public static final int battery = 2130837504;
    public static final int bolt = 2130837505;

    public static final int checked = 2130837506;
    public static final int delete = 2130837549;

    public static final int dt_align_start = 2130837552;
    public static final int dt_align_center = 2130837550;
    public static final int dt_align_end = 2130837551;

    public static final int preference_color_widget = 2130837562;

    public static final int rel_pos_t_left = 2130837565;
    public static final int rel_pos_t_right = 2130837566;
    public static final int rel_pos_t_top = 2130837567;
    public static final int rel_pos_t_bottom = 2130837564;

    public static final int keypad = 2130837556;
    public static final int settings = 2130837568;

    public static final int feedback = 2130837553;
    public static final int ic_launcher = 2130837555;
    public static final int notif_clear = 2130837557;
    public static final int notif_down = 2130837558;
    public static final int notif_up = 2130837559;
    public static final int pick_image = 2130837561;
    public static final int rate = 2130837563;
    public static final int share = 2130837569;
    public static final int text_center_h = 2130837570;
    public static final int text_center_v = 2130837571;
    public static final int text_color = 2130837572;
    public static final int text_dec = 2130837573;
    public static final int text_font = 2130837574;
    public static final int text_inc = 2130837575;
  }

  /**
   * Layout ids for setContentView or inflation.
   */
  public static final class Layouts {

    public static final int passcode = 2130903057;
    /**
     * Inflated by PasswordActivity.onCreate; it must contain views with ViewIds.root and
     * ViewIds.settings, because onCreate looks both up and calls setOnClickListener on settings
     * without a null check.
     */
    public static final int password = 2130903058;

    public static final int background = 2130903040;
    public static final int connect = 2130903041;

    public static final int editor = 2130903048;
    public static final int edit_date_time = 2130903044;
    public static final int edit_message = 2130903046;
    public static final int edit_battery = 2130903043;
    
    public static final int fonts = 2130903050;
    public static final int font_item = 2130903049;

    public static final int edit_help = 2130903045;
    public static final int toggle = 2130903061;

    public static final int gesture = 2130903051;

    public static final int dialog_color_picker = 2130903042;

    public static final int locker = 2130903053;

    public static final int notifications = 2130903056;
    public static final int edit_notification = 2130903047;
    public static final int notification_preview = 2130903055;

    public static final int notif_footer = 2130903054;

    public static final int slider_preference_dialog = 2130903060;
    public static final int gesture_overlay = 2130903052;
    public static final int preference_color_widget = 2130903059;
  }

  /**
   * Menu ids.
   */
  public static final class Menus {

    public static final int editor = 2131361792;
  }

  /**
   * Style ids kept in a group of their own, apart from the other kinds.
   */
  public static final class Styles {

    public static final int editor = 2131689472;
  }

  /**
   * Dimension ids; the values are identifiers, not sizes, so they need a resource lookup before
   * use as lengths.
   */
  public static final class Dimens {

    public static final int passcode_key_gap = 2131230720;
    public static final int passcode_key_size = 2131230721;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230724;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131230725;
    public static final int item_touch_helper_swipe_escape_velocity = 2131230726;
    public static final int bg_thumbnail_size = 2131230723;

    public static final int default_app_notif_h_margin = 2131230722;
    public static final int notif_footer_size = 2131230727;
  }

  /**
   * String ids; as with every group here, the value is a lookup key for the text, not the text
   * itself.
   */
  public static final class Strings {

    public static final int lock_sound_key = 2131165242;
    public static final int default_unlock_animation = 2131165239;

    public static final int default_slider_message_slide = 2131165212;
    public static final int default_slider_message_gesture = 2131165211;

    public static final int add_password = 2131165204;
    public static final int change_password = 2131165208;
    public static final int date_color = 2131165210;
    public static final int time_color = 2131165222;
    public static final int slider_color = 2131165219;

    public static final int gesture_color = 2131165216;
    public static final int default_lock_delay = 2131165237;
    public static final int default_screen_off_timeout = 2131165238;

    public static final int preview = 2131165217;
    public static final int change_gesture = 2131165207;
    public static final int show_gesture = 2131165218;
    public static final int enable_gesture = 2131165213;
    public static final int enable_locker = 2131165214;
    public static final int connect = 2131165209;
    public static final int enable_sound = 2131165215;

    public static final int app_name = 2131165205;
    public static final int change_background = 2131165206;

    public static final int slider_message = 2131165220;
    public static final int tds = 2131165221;

    public static final int unlock_animation = 2131165224;
    public static final int time_format = 2131165223;
    public static final int error_sound = 2131165225;
    public static final int keypad_icon = 2131165226;
    public static final int lock_sound = 2131165229;
    public static final int sound_settings = 2131165230;
    public static final int unlock_sound = 2131165231;
    public static final int feedback_email = 2131165240;

    public static final int keypad_icon_summary_on = 2131165228;
    public static final int keypad_icon_summary_off = 2131165227;

    public static final int com_crashlytics_android_build_id = 2131165233;

    public static final int flurry = 2131165241;
    public static final int locker = 2131165243;
    public static final int pn = 2131165246;
    public static final int unlock_sound_key = 2131165251;
    public static final int mpref_authority = 2131165244;
    public static final int share_message = 2131165248;
    public static final int overlay_service = 2131165245;
    public static final int press_color_to_apply = 2131165247;
  }

  /**
   * The two ids here sit beside the other kinds and follow the same rule: each must match an
   * existing resource.
   */
  public static final class Integers {
    public static final int settings = 2131034112;
    public static final int settings_sound = 2131034113;
  }

  /**
   * Ids grouped as sizes; like Dimens, they are keys to resolve, not pixel counts.
   */
  public static final class Sizes {

    public static final int default_battery_size = 2131623936;
    public static final int default_date_size = 2131623937;
    public static final int default_slider_size = 2131623938;
    public static final int default_time_size = 2131623939;
  }

  /**
   * Color ids, which need resolving before use as a color value.
   */
  public static final class Colors {

    public static final int default_gesture_color = 2131492880;
  }

  /**
   * View ids for findViewById, which finds nothing when the current layout lacks the id.
   */
  public static final class ViewIds {

    public static final int empty = 2131558463;
    /**
     * PasswordActivity looks this view up and hands it to the PasscodeController constructor.
     */
    public static final int root = 2131558457;

    /**
     * Clicking this view opens the password length dialog, and its parent is cast to
     * RelativeLayout when the gesture button is added beside it.
     */
    public static final int settings = 2131558458;
    public static final int keypad = 2131558473;
    public static final int tip = 2131558470;

    public static final int background = 2131558415;
    public static final int bgs = 2131558416;
    public static final int list = 2131558462;
    public static final int recycler = 2131558471;

    public static final int radio = 2131558461;
    public static final int indicator = 2131558472;
    public static final int new_gesture_preview = 2131558402;

    public static final int reset_position = 2131558429;
    public static final int toggle = 2131558476;
    public static final int dt = 2131558477;

    public static final int help = 2131558479;
    public static final int title = 2131558464;
    public static final int widget = 2131558474;
    public static final int slider = 2131558449;
    public static final int subtitle = 2131558465;

    public static final int text1 = 2131558459;
    public static final int text2 = 2131558460;

    public static final int date_format = 2131558443;

    public static final int battery = 2131558478;

    public static final int toggle_time = 2131558434;
    public static final int time_format = 2131558436;
    public static final int time_color = 2131558439;
    public static final int time_dec = 2131558438;
    public static final int time_inc = 2131558437;
    public static final int time_font = 2131558440;

    public static final int dtAlignment = 2131558433;
    public static final int dt_center_h = 2131558431;
    public static final int dt_center_v = 2131558430;
    public static final int center_h = 2131558456;

    public static final int enable_root = 2131558426;

    public static final int toggle_date = 2131558441;
    public static final int enable_root_time = 2131558435;
    public static final int enable_root_date = 2131558442;

    public static final int date_color = 2131558446;
    public static final int date_dec = 2131558445;
    public static final int date_inc = 2131558444;
    public static final int date_font = 2131558447;
    public static final int timePosition = 2131558432;

    public static final int msg = 2131558448;

    public static final int msg_color = 2131558452;
    public static final int msg_dec = 2131558451;
    public static final int msg_inc = 2131558450;
    public static final int msg_font = 2131558453;

    public static final int msg_center_v = 2131558454;
    public static final int msg_center_h = 2131558455;

    public static final int color_picker_view = 2131558421;
    public static final int text_hex_wrapper = 2131558422;

    public static final int hex_val = 2131558423;
    public static final int old_color_panel = 2131558424;
    public static final int new_color_panel = 2131558425;

    public static final int dec = 2131558427;
    public static final int inc = 2131558428;
    
    public static final int feedback = 2131558420;
    public static final int share = 2131558419;
    public static final int rate = 2131558418;
    public static final int set_background = 2131558417;
    
    public static final int tmp = 2131558403;
    public static final int left = 2131558404;
    public static final int right = 2131558405;

    public static final int notif_clear = 2131558468;
    public static final int notif_minmax = 2131558469;

    public static final int fits_system_windows = 2131558466;
    public static final int gestures_overlay = 2131558467;
    public static final int item_touch_helper_previous_elevation = 2131558401;
    public static final int slider_preference_seekbar = 2131558475;
  }
}
