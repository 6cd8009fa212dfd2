/*
 * Free-edition sound settings screen that shows a banner ad once settings have loaded and passes
 * the activity's resume, pause and destroy to it, skipping these while the banner is not yet
 * loaded.
 */
package ana.gesturelock;

import ana.gesturelock.common.SoundSettingsActivity;

import com.google.android.gms.ads.AdView;

import raldezo.common.free.AdViews;

public class SettingsSoundActivityFree extends SoundSettingsActivity {
    private AdView adView;

    @Override protected final void onSettingsLoaded() {
        setContentView(AdViews.createBannerLayout(this, " ca-app-pub-0000000000000000/0000000000"));
        adView = AdViews.loadBanner(this);
    }

    @Override public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }
    @Override public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }
    @Override protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
