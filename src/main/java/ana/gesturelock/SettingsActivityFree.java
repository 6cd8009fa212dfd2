/*
 * Free-edition settings screen that swaps in a banner-ad layout once preferences are loaded and
 * forwards resume, pause and destroy to the banner. Sound settings open the free sound screen, and
 * a menu entry opens the paid app's store page.
 */
package ana.gesturelock;

import ana.gesturelock.common.SettingsActivity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.shared.AppUtils;

import raldezo.common.free.AdViews;

public class SettingsActivityFree extends SettingsActivity {
    private AdView adView;

    @Override protected final void onPreferencesLoaded() {
        setContentView(AdViews.createBannerLayout(this, " ca-app-pub-0000000000000000/0000000000"));
        adView = AdViews.loadBanner(this);
    }

    @Override public void onResume() {
        super.onResume();

        // adView stays null until preferences have loaded, so earlier lifecycle calls skip the
        // banner.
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


    @Override protected final void openSoundSettings() {
        startActivity(new Intent(this, SettingsSoundActivityFree.class));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.pro) {
            AppUtils.openAppPage("ana.gesturelock.pro", this);
        }

        // Every menu item is reported as handled, not only the pro entry.
        return true;
    }
}
