// Stand-in for the ads SDK's AdActivity (com.google.android.gms.ads): a blank screen for the ad;
// leaving it closes the interstitial shown in it.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAd ad = InterstitialAd.showing;
        if (isFinishing() && ad != null) {
            InterstitialAd.showing = null;
            ad.onClosed();
        }
    }
}
