// Stand-in for the ads SDK's AdSize (com.google.android.gms.ads): only the banner size the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
