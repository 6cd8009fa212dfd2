// Stand-in for the ads SDK's InterstitialAd (com.google.android.gms.ads): a load delivers a blank
// ad at once; show() opens it in AdActivity, which reports the close; nothing reaches a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class InterstitialAd {
    // The ad on screen; AdActivity reports its close through it.
    static InterstitialAd showing;

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "blank ad for " + adUnitId);
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        // An ad is shown once.
        loaded = false;
        showing = this;
        Intent intent = new Intent(context, AdActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    void onClosed() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
