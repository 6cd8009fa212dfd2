/*
 * Builds and fills a bottom banner for list screens. createBannerLayout places a weighted ListView
 * above an AdView that carries the admob_banner id. loadBanner, called on an activity whose
 * content holds that layout, finds the banner by id, hides it and requests an ad. BannerAdListener
 * makes the banner visible only once an ad loads, so a failed request leaves no empty strip.
 */
package raldezo.common.free;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class AdViews {
    // Builds a list layout with a banner at the bottom, without a layout file.
    public static View createBannerLayout(Context context, String adId) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView lv = new ListView(context);
        // android.R.id.list is the id that ListActivity looks up for its list.
        lv.setId(android.R.id.list);
        // Height 0 with weight 1 lets the list take all the height left over by the banner's
        // wrap-content height.
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lvParams.weight = 1.0f;
        layout.addView(lv, lvParams);

        AdView adView = new AdView(context);
        adView.setId(Ids.IdConstants.admob_banner);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adId);
        layout.addView(adView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public static AdView loadBanner(Activity activity) {
        try {
            // Must run after the layout is set; if the view is not found or any ads call throws,
            // the Throwable is swallowed and null is returned.
            AdView adView = (AdView) activity.findViewById(Ids.IdConstants.admob_banner);
            adView.setVisibility(View.GONE);
            adView.setAdListener(new BannerAdListener(adView));
            adView.loadAd(new AdRequest.Builder().build());
            return adView;
        } catch (Throwable ignored) {
        }
        return null;
    }

    // Show banner only after the ad is received.
    private final static class BannerAdListener extends AdListener {
        private AdView banner;

        public BannerAdListener(AdView banner) {
            this.banner = banner;
        }

        @Override
        public final void onAdLoaded() {
            banner.setVisibility(View.VISIBLE);
        }
    }
}
