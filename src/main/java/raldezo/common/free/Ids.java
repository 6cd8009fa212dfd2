/*
 * Copies view ids from the generated R class into public static fields of IdConstants; AdViews
 * uses the admob_banner field to tag and find its banner.
 */
package raldezo.common.free;

public final class Ids {
    public final static class IdConstants {
        public static final int admob_banner = R.id.admob_banner, adjust_height = R.id.adjust_height,
                adjust_width = R.id.adjust_width, none = R.id.none, icon_only = R.id.icon_only,
                standard = R.id.standard, wide = R.id.wide, auto = R.id.auto, dark = R.id.dark,
                light = R.id.light, background = R.id.background, bgs = R.id.bgs,
                set_background = R.id.set_background, rate = R.id.rate, share = R.id.share,
                feedback = R.id.feedback, item_touch_helper_previous_elevation = R.id.item_touch_helper_previous_elevation;
    }
}
